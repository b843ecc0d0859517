/*
 * Turns numeric return codes into display text. The class initializer loads a table of code,
 * Chinese and English strings into a map keyed by the code's decimal string. getErrorMsg looks a
 * code up in that map and builds a message, choosing its parts by bit flags in the language
 * argument. The int constants name codes that callers can pass in, and the table also holds many
 * codes that have no named constant. The map is written only during class initialization and is
 * only read afterwards.
 */
package com.fenmedor.va.stub;

import java.util.HashMap;

/**
 * Every member is static, so callers use the class without an instance; its only lookup state is
 * mapErrorCode, which the static initializer fills before any method can be called.
 */
public class ErrorCode
{
  // common error code
  public static final int FS_RTN_SUCCESS             = 0; // 成功。

  // HTTP API return code
  public static final int API_RTN_PARAMETER_EMPTY    = 26004; // 傳給 Servlet 的參數空白或者不正確。
  /**
   * Each of these API codes also has a row in code, so getErrorMsg finds table text for them; for
   * example 26006 with flag 0x02 gives "[FSVAFacade] Encoding Error".
   */
  public static final int API_RTN_INVALID_ENCODING   = 26006; // 編碼錯誤
  public static final int API_RTN_FORMAT_ERROR       = 26007; // Servlet回傳格式錯誤。
  public static final int API_RTN_NO_DATA            = 26008; // Servlet沒有回傳任何資料。
  public static final int API_RTN_CONNECT_ERROR      = 26801; // 無法與Servlet連接。

  //From Return Code
  public static final int SERVER_RTN_GENERAL_ERROR = 66001; // 一般性錯誤
  /**
   * Only the server codes that also appear as a row in code get table text; for one with no row,
   * such as 66002, getErrorMsg returns a space followed by the caller's text.
   */
  public static final int SERVER_RTN_ARGUMENT_MISSING = 66002; // 傳入的參數不足
  public static final int SERVER_RTN_ARGUMENT_ILLEGALE = 66003; // 不合法的參數
  public static final int SERVER_RTN_CRTOKEN_EXPIRED = 66008; // 簽章原文已過期, 請重整網頁以取得新的簽章原文
  public static final int SERVER_RTN_SERVER_ALREADY_RUNNING = 66101; // Servlet服務已經啟動，正常執行中
  public static final int SERVER_RTN_SERVER_NOT_START = 66102; // Servlet服務未啟動
  public static final int SERVER_RTN_SERVER_PASSWD_INCORRECT = 66105; // 使用者的密碼不正確
  public static final int SERVER_RTN_ACCOUNT_DELETED = 66201; // 使用者的帳號已刪除
  public static final int SERVER_RTN_ACCOUNT_LOCKED = 66202; // 使用者的帳號已凍結
  public static final int SERVER_RTN_ACCOUNT_NOT_EXIST = 66203; // 使用者的帳號不存在
  public static final int SERVER_RTN_ACCOUNT_ALREADY_EXIST = 66204; // 帳號已經存在
  public static final int SERVER_RTN_ACCOUNT_NOT_LOGIN = 66205; // 使用者未登入
  public static final int SERVER_RTN_ACCOUNT_UNALLOWED_OPERATION = 66215; // 使用者帳號沒有應用程式的操作權限。
  public static final int SERVER_RTN_ACCOUNT_UNTRUSTED_CA = 66216; // 未信任的CA，請將該CA加入信任清單中。
  public static final int SERVER_RTN_LICENSE_SN_ERROR = 66301; // 序號控管錯誤。
  public static final int SERVER_RTN_LICENSE_UNALLOWED_IP = 66302; // 請求服務的來源IP未被授權。
  public static final int SERVER_RTN_UNALLOWED_IP = 66303; // 請求服務的IP未被授權。
  public static final int SERVER_RTN_INVALID_RA = 66304; // RA資格未被授權。
  public static final int SERVER_RTN_ALL_CACERT_EXPIRED = 66305; // CA預設憑證已過期。
  public static final int SERVER_RTN_LICENSE_MISSUSE = 66306; // 序號控管錯誤。
  public static final int SERVER_RTN_LICENSE_EXPIRED_OR_NOT_YET_VALID = 66307; // 序號控管錯誤。
  public static final int SERVER_RTN_BACKUP_INVALID_SETTING = 66315; // 備份設定無效。
  public static final int SERVER_RTN_INVALID_SETTING = 66316; // 設定無效。
  public static final int SERVER_RTN_SETTING_FILES_NOT_FOUND = 66317; // 找不到設定檔。
  public static final int SERVER_RTN_DATABASE_FAIL = 66401; // 連結資料庫失敗。
  public static final int SERVER_RTN_DATABASE_NODATA = 66402; // 資料庫內沒有找到符合的使用者資料。
  public static final int SERVER_RTN_CERT_STATE_EXPIRED = 66501; // 憑證已過期。
  public static final int SERVER_RTN_CERT_STATE_EXPIRING = 66502; // 憑證過期中。
  public static final int SERVER_RTN_CERT_STATE_REVOKED = 66503; // 憑證已撤銷。
  public static final int SERVER_RTN_CERT_STATE_REVOKING = 66504; // 憑證撤銷中。
  public static final int SERVER_RTN_CERT_STATE_SUSPENDED = 66505; // 憑證已暫禁。
  public static final int SERVER_RTN_CERT_STATE_SUSPENDING = 66506; // 憑證暫禁中。
  public static final int SERVER_RTN_CERT_STATE_EXTENDING = 66507; // 憑證展期中
  public static final int SERVER_RTN_CERT_STATE_EXTENDED = 66508; // 憑證已展期。
  public static final int SERVER_RTN_CERT_STATE_RENEWING = 66509; // 憑證更新中。
  public static final int SERVER_RTN_CERT_STATE_RENEWED = 66510; // 憑證已更新。
  public static final int SERVER_RTN_CERT_STATE_NOT_YET_VALID = 66511; // 憑證尚未生效。
  public static final int SERVER_RTN_CERT_STATE_REMOVEFROMCRL = 66512; // 憑證從CRL移除。
  public static final int SERVER_RTN_CERT_STATE_INVALID = 66513; // 憑證狀態無效。
  public static final int SERVER_RTN_CERT_FORMAT_ERROR = 66520; // 憑證格式錯誤。
  public static final int SERVER_RTN_CERT_NOT_FOUND = 66521; // 該憑證不存在系統中。
  public static final int SERVER_RTN_CERT_BAD_SIGNATURE = 66522; // 憑證簽章有問題。
  public static final int SERVER_RTN_CERT_NOT_EXPIRING = 66523; // 因簽章憑證狀態不為正常中或展期中，請先取消該憑證的展期。
  public static final int SERVER_RTN_CERT_VALIDCERT_EXIST = 66524; // 已經有其他可用的憑證。
  public static final int SERVER_RTN_CERT_APPLYREQ_EXIST = 66525; // 已申請下載憑證。
  public static final int SERVER_RTN_CERT_APPLY_FAIL = 66530; // 憑證申請要求失敗。
  public static final int SERVER_RTN_INVALID_CERTTYPE = 66531; // 無效的憑證種類。
  public static final int SERVER_RTN_CRL_DOWN_FAIL = 66551; // 伺服器下載CRL憑證廢止清單失敗。
  public static final int SERVER_RTN_CRL_PARSE_ERROR = 66552; // CRL格式錯誤。
  public static final int SERVER_RTN_RTNMSG_FORMAT_ERROR = 66601; // 回傳訊息格式錯誤。
  public static final int SERVER_RTN_PROCESS_WAITING = 66700; // 請稍後一分鐘再重新執行請求。
  public static final int SERVER_RTN_PROCESS_FAIL = 66701; // 處理請求時發生錯誤。
  public static final int SERVER_RTN_UNAVAILABLE = 66702; // 暫時無法處理請求。
  public static final int SERVER_RTN_PKCS7_FORMAT_ERROR = 66710; // PKCS7格式錯誤。
  public static final int SERVER_RTN_PKCS7_NO_CONTENT = 66711; // 無法找到簽章原文。
  public static final int SERVER_RTN_VERIFY_BAD_CONTENT = 66720; // 簽章原文錯誤。
  public static final int SERVER_RTN_UNMATCH_CERT_PRIKEY = 66725; // 無法找到對應的金鑰。
  public static final int SERVER_RTN_USER_UNMATCH_ID_CERT = 66801; // 此憑證未登記於該使用者ID。
  public static final int SERVER_RTN_USER_CERTREGISTEDOTHER = 66802; // 此憑證已登記於其他使用者ID。
  public static final int SERVER_RTN_USER_NOT_REGISTER_CERT = 66803; // 該使用者尚未登記任何憑證，應先以其確認碼登入申請憑證。
  public static final int SERVER_RTN_CERT_EXIST = 66804; // 隸屬於該管理者中心的憑證已存在。

  // Calling Mode
  public static final int FS_CHINESE_ERROR_MSG        = 0x01;
  /**
   * The three mode values are distinct bits, so they can be OR-ed together: 0x03 asks for both
   * languages, and 0x07 adds the caller-supplied servlet text after them.
   */
  public static final int FS_ENGLISH_ERROR_MSG        = 0x02;
  public static final int FS_SERVLET_ERROR_MSG        = 0x04;

  /**
   * The map is raw-typed: keys are the code strings from column 0 of code, and values are
   * two-element String arrays holding the Chinese text at index 0 and the English text at index 1.
   */
  private static HashMap mapErrorCode = new HashMap();

  /**
   * Each row must have exactly three entries (the code as decimal digits with no leading zeros or
   * sign, the Chinese text, and the English text), because putErrorCodes reads indexes 0 to 2 and
   * getErrorMsg matches keys against String.valueOf of an int. Row order does not matter for
   * lookup, but if a code appears twice, the later row replaces the earlier one in the map.
   */
  static String code[][] = new String[][] {
    {"0", "成功。", "Success!"},
    {"5001", "一般錯誤。", "General error!"},
    {"5002", "配置記憶體發生錯誤。", "Memory Allocation Error!"},
    {"5003", "記憶體緩衝區太小。", "Buffer too small."},
    {"5004", "未支援函式。", "Function not support."},
    {"5005", "錯誤的參數。", "Invalid parameter!"},
    {"5006", "無效的handle。", "Invalid handle"},
    {"5007", "試用版期限已過。", "TrialVersion Library is expired!"},
    {"5008", "Base64編碼錯誤。", "Base64 Encoding/Decoding Error!"},
    {"5010", "無法在MS CryptoAPI Database中找到指定憑證。", "Certificate not found in MS CryptoAPI Database!"},
    {"5011", "憑證已過期。", "Certificate is expired!"},
    {"5012", "憑證尚未合法，無法使用。", "Certificate can not used now!"},
    {"5013", "憑證可能過期或無法使用。", "Some certificates are expired, some can not be used now!"},
    {"5014", "憑證主旨錯誤。", "Certificate subject not match!"},
    {"5015", "無法找到憑證發行者。", "Unable to find certificate issuer!"},
    {"5016", "不合法的憑證簽章。", "Certificate signature is invlaid!"},
    {"5017", "憑證用途（加解密或簽驗章）不合適。", "Invalid certificate keyusage!"},
    {"5020", "憑證已撤銷。", "Certificate is revoked!"},
    {"5021", "憑證已撤銷（金鑰洩露）。", "Certificate is revoke (key compromised)"},
    {"5022", "憑證已撤銷（CA compromised）。", "Certificate is revoked (CA compromised)"},
    {"5023", "憑證已撤銷（聯盟已變更）。", "Certificate is revoke (affiliation changed)"},
    {"5024", "憑證已撤銷（已取代）。", "Certificate is revoked (superseded)"},
    {"5025", "憑證已撤銷（已停止）。", "Certificate is revoked (cessation)"},
    {"5026", "憑證保留或暫禁。", "Cerrtificate is revoked (hold)"},
    {"5028", "憑證己撤銷（凍結）。", "Certificate is revoked (hold)"},
    {"5030", "CRL已過期。", "CRL expired"},
    {"5031", "不合法的CRL。", "CRL not yet valid"},
    {"5032", "無法找到CRL。", "CRL not found"},
    {"5034", "CRL簽章值無效。", "CRL signature invalid"},
    {"5035", "Digest錯誤。", "Get Digest error"},
    {"5036", "不合法的簽章。", "Invalid data signature"},
    {"5037", "內容錯誤。", "Content not match"},
    {"5040", "憑證格式錯誤。", "Incorrect Certificate format"},
    {"5041", "CRL格式錯誤。", "Incorrect CRL format"},
    {"5042", "錯誤的PKCS7格式。", "Incorrect PKCS7 format"},
    {"5043", "Key的格式錯誤。", "Incorrect KEY format"},
    {"5044", "不合法的PKCS10格式。", "Incorrect PKCS10 format"},
    {"5045", "無效的格式。", "Incorrect format"},
    {"5046", "無效的PKCS12。", "Invalid PKCS12"},
    {"5050", "找不到物件。", "Object No found"},
    {"5051", "無內容於PKCS7資料中。", "(PKCS7) No content"},
    {"5052", "無憑證於PKCS7資料中。", "(PKCS7) No certificate"},
    {"5053", "無簽章資料於PKCS7資料中。", "(PKCS7) No signerinfo"},
    {"5060", "錯誤的憑證或金鑰。", "Certificate/PrivateKey not match"},
    {"5061", "簽章失敗。", "Sign error"},
    {"5062", "驗章失敗。", "Verify error"},
    {"5063", "加密失敗。", "Encrypt error"},
    {"5064", "解密失敗。", "Decrypt error"},
    {"5065", "產生金鑰失敗。", "Generate key error"},
    {"5070", "取消操作。", "Operation Cancel"},
    {"5071", "密碼不正確。", "Password Invalid"},
    {"5080", "無法剖析XML文件。", "(XML) Parse error"},
    {"5081", "無法在XML中，找到指定的標籤名稱。", "(XML) Tag not found(XML) Tag not found"},
    {"5100", "無效狀態。", "Invalid State"},
    {"5101", "超出範圍。", "Out Of Range"},
    {"5201", "開啟store錯誤。", "Open store error"},
    {"5202", "產生chain錯誤。", "Create chain error"},
    {"5203", "Crypt context錯誤。", "Crypt context error"},
    {"5204", "沒有私密金鑰。", "no private key"},
    {"5205", "不可匯出。", "unexportable"},
    {"5206", "不可存取store。", "Store accessdeny"},
    {"5401", "CRL沒有發行者。", "CRL no issure"},
    {"5410", "OCSP沒有簽章值。", "OCSP no signature"},
    {"5411", "OCSP沒有簽署者憑證。", "OCSP no signcert"},
    {"5412", "OCSP沒有原始資料。", "OCSP no data"},
    {"5413", "不支援的OCSP回應。", "unsupport response"},
    {"5414", "無效的OCSP回應。", "OCSP invalid response"},
    {"5415", "沒有對應的OCSP憑證編號。", "OCSP no match certid"},
    {"5416", "未知的OCSP憑證狀態。", "OCSP cert status unknown"},
    {"5417", "無效的OCSP回應編號。", "OCSP invalid respid"},
    {"5418", "無效的OCSP回應。", "OCSP invalid respnonce"},
    {"5420", "無效的OCSP請求。", "OCSP rspstatus invalid request"},
    {"5421", "OCSP內部錯誤。", "OCSP rspstatus internal error"},
    {"5422", "OCSP忙碌中，請稍後重試。", "OCSP rspstatus trylater"},
    {"5423", "OCSP請求需要簽章。", "OCSP rspstatus sigrequired"},
    {"5424", "未被授權的OCSP請求。", "OCSP rspstatus unauthorized"},
    {"5425", "未知的OCSP狀態。", "OCSP rspstatus unknown"},
    {"5500", "Socket錯誤。", "Socket error"},
    {"5501", "Socket未知的主機。", "Socket unkown host"},
    {"5502", "Socket連結錯誤。", "Socket connect error"},
    {"5503", "Socket傳送錯誤。", "Socket send error"},
    {"5504", "Socket接收錯誤。", "Socket recv error"},
    {"5505", "Socket已關閉。", "Socket closed"},
    {"6110", "Servlet錯誤。", "Servlet returns error"},
    {"6111", "Servlet沒有回傳任何資料。", "Servlet returns no data"},
    {"6112", "Servlet回傳資料型態或回傳格式錯誤。", "Servlet returns invalid data/type/format"},
    {"6113", "Servlet無法連結。", "Unable to connect to Servlet"},
    {"7706", "XML 簽章值錯誤。", "Incorrect xml signature "},
    {"7707", "XML 指定參考的摘要值錯誤。", "Incorrect xml reference's digest value "},
    {"7711", "無法找到此ID所指的XML簽章, ID錯誤或XML簽章不存在。", "Can't find XMLSignature with this ID"},
    {"7712", "解析XML文件時發生錯誤 。", "Parse xml document error "},
    {"7713", "URI所指向的文件不存在或為空值 。", "Specified uri is not existed"},
    {"7716", "XML參數不正確。", "XML Incorrect parameter"},
    {"26004", "送至Servlet的參數缺少或不正確。", "Illeagle argument"},
    {"26006", "編碼錯誤。", "Encoding Error"},
    {"26008", "Servlet沒有回傳任何資料。", "Servlet returns no data"},
    {"26007", "Servlet回傳資料型態或回傳格式錯誤。", "Servlet returns invalid data/type/format"},
    {"26801", "Servlet無法連結。", "Unable to connect to Servlet"},
    {"66001", "一般性錯誤。", "General Error"},
    {"66003", "不合法的參數。", "ILLEGALE ARGUMENT"},
    {"66007", "應用程式無法使用此函式。", "User has no permission of this function."},
    {"66008", "簽章原文已過期, 請重整網頁以取得新的簽章原文", "Challenge-Response token expired"},
    {"66101", "Servlet服務已經啟動，正常執行中。", "Servlet already running"},
    {"66102", "Servlet服務未啟動。", "Servlet not start"},
    {"66105", "使用者的密碼不正確。", "User password not correct"},
    {"66201", "使用者的帳號已刪除。", "User account is deleted"},
    {"66202", "登入失敗次數太多，使用者的帳號已凍結。", "User account is freezed"},
    {"66203", "使用者的帳號不存在", "User acount not exit"},
    {"66204", "帳號已存在。", "ACCOUNT_ALREADY_EXIST"},
    {"66205", "使用者未登入。", "User not login"},
    {"66216", "未信任的CA，請將該CA加入信任清單中。", "Untrusted CA, add this CA to the trusted list"},
    {"66302", "請求服務的IP未被授權。", "Unallowed IP"},
    {"66303", "請求服務的IP未被授權。", "Unallowed IP"},
    {"66306", "序號控管錯誤。", "Sequence check fail"},
    {"66315", "備份檔的設定無效。", "Backup setting is invalid"},
    {"66401", "連結資料庫失敗。", "DATABASE_FAIL."},
    {"66402", "資料庫內沒有找到符合的使用者資料。", "No user data in database"},
    {"66501", "憑證已過期", "CERT_STATE_EXPIRED."},
    {"66503", "憑證己撤銷。", "Certificate is revoked"},
    {"66504", "憑證撤銷中。", "Certificate is revoking"},
    {"66505", "憑證己暫禁。", "Certificate is suspended"},
    {"66506", "憑證暫禁中。", "Certificate is suspending"},
    {"66513", "無效憑證的狀態。", "Invalid certificate state"},
    {"66520", "憑證的格式錯誤。", "Invalid certificate"},
    {"66521", "該憑證不存在系統中。", "certificate is not exist in system."},
    {"66522", "憑證簽章有問題。", "CERT_BAD_SIGNATURE."},
    {"66601", "回傳訊息格式錯誤。", "Return MSG FORMAT ERROR."},
    {"66710", "PKCS7格式錯誤。", "PKCS7_FORMAT_ERROR."},
    {"66720", "簽章原文錯誤。", "VERIFY_BAD_CONTENT."},
    {"66725", "無法找到對應的金鑰。", "UNMATCH_CERT_PRIKEY."},
    {"66801", "此憑證未登記於該使用者ID。", "This Certificate is not registered with this UserID."},
    {"66802", "此憑證已登記於其他使用者ID。", "The Certificate was registered with other UserID."},
    {"66804", "憑證已存在。", "Certificate is exist"},
  };

  /**
   * Static initializers run in textual order, so this block must stay below the declarations of
   * mapErrorCode and code; if it were moved above them, putErrorCodes would run while both fields
   * were still null.
   */
  static
  {
    putErrorCodes();
  }

  /**
   * Passes null as the caller text. A code that is found still gives only table text, but an
   * unknown code, or a mode with neither language bit set, yields an output ending in a lone
   * space.
   */
  public static String getErrorMsg(int iErrorCode, int iLangType)
  {
    return(getErrorMsg(iErrorCode, iLangType, null));
  }

  /**
   * The result has up to three parts: the "[FSVAFacade]" prefix, then the table text for each
   * requested language, then the caller text. Example: 5011 with mode 0x03 gives "[FSVAFacade]
   * 憑證已過期。 Certificate is expired!"; with mode 0x07 and sErrorMsg "x", " x" is appended after
   * that.
   */
  public static String getErrorMsg(int iErrorCode, int iLangType, String sErrorMsg)
  {
    // The result starts empty so that an unknown code keeps a length of 0, which forces the
    // fallback to the caller text further down.
    String sResult = "";
    // The int is converted to a string because the map keys are the strings from the table; for
    // example 66001 becomes "66001".
    String sErrorCode = String.valueOf(iErrorCode);
    // Returns null when the code has no table row; the cast holds because putErrorCodes stores
    // only String arrays.
    String sMsg[] = (String[])mapErrorCode.get(sErrorCode);


    // The prefix and table texts are added only for a known code, so an unknown code never carries
    // the "[FSVAFacade]" tag.
    if(sMsg != null)
    {
      // The prefix is exactly 12 characters long, and the length test below depends on that count;
      // changing it requires changing the threshold as well.
      sResult = "[FSVAFacade]";
      // A bit test is used rather than equality, so Chinese is included whenever bit 0x01 is set,
      // whatever other bits are also set; the Chinese text always comes before the English.
      if((iLangType&FS_CHINESE_ERROR_MSG)>0) sResult += " "+sMsg[0];
      if((iLangType&FS_ENGLISH_ERROR_MSG)>0) sResult += " "+sMsg[1];
    }

    // shorter than 13 chars means no message text was added after the "[FSVAFacade]" prefix
    if(((iLangType&FS_SERVLET_ERROR_MSG)>0)||(sResult.length()<13))
    {
      // This adds the caller text when the servlet bit is requested or when no table text was
      // added. For example, an unknown code 12345 with sErrorMsg "timeout" returns " timeout", and
      // a null sErrorMsg is replaced by an empty string, so the result is a single space.
      sResult += " "+((sErrorMsg==null)?"":sErrorMsg);
    }

    // The method never returns null; the shortest possible result is a single space.
    return(sResult);
  }

  /**
   * Copies the Chinese and English columns of each row into a new array, so the map values do not
   * include the code column; it is called only from the static initializer.
   */
  private static void putErrorCodes()
  {
    // Rows are processed in table order, which is why a repeated code ends up with the texts of
    // its last row.
    for(int i=0;i<code.length;i++)
    {
      String sErrorCode = code[i][0];
      String sErrorMsg[] = new String[2];
      sErrorMsg[0] = code[i][1];
      sErrorMsg[1] = code[i][2];
      // HashMap.put replaces any earlier value under the same key, so the last row written for a
      // code wins.
      mapErrorCode.put(sErrorCode, sErrorMsg);
    }
  }
}
