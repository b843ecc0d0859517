/*
 * Wraps one VAFacade session and gives it a per-call result model. Each public FSVA_ operation
 * checks the login flag, wipes the previous call's results with doClear, checks its string
 * arguments, calls the VA layer, and copies what it reports into fields that the FSVA_Get getters
 * read afterwards. Raw VA return codes are either passed through or mapped to FS_SGH_ codes, with
 * a prefixed text from getErrorMsg or getErrorMsg3. setVAErrorMsg keeps the VA layer's own code
 * and text beside them. Results last only until the next operation, so callers must read the
 * getters before starting another call on the same instance.
 */
package com.fenmedor.va.stub;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

public class FSCGHFacade implements Serializable{
    private static final long serialVersionUID = -7873085703840966611L;
    /**
     * When false, a key set whose name contains GTESTCA is verified with flag value 1 instead of
     * the value 3 chosen when isCheckCRL is true; setCheckCRL overwrites it together with
     * isCheckCRL.
     */
    private boolean isCheckCRL_GTestCA = false;
    /**
     * Selects the verify flag value in both FSVA_CheckUserCert and FSVA_VerifyUserCert: true gives
     * 3, false gives 1.
     */
    private boolean isCheckCRL = true;
    /**
     * Read only by FSVA_CheckUserCert; when true, that method fetches a transaction ID and saves a
     * transaction log entry before validating the user certificate, and a failure in either step
     * ends the call.
     */
    private boolean isSaveLog  = true;
    
    private String VERSION      = "1.4.9.8";
    /**
     * Result codes this facade returns itself; operations also return raw VA codes unchanged, so
     * callers can see values outside this set.
     */
    public static final int FS_SGH_SUCCESS                    =     0;
    public static final int FS_SGH_VAUSER_NOT_LOGIN           = 10010;
    public static final int FS_SGH_INVALID_LOGIN_VAUSER       = 10012;
    public static final int FS_SGH_INVALID_LOGIN_VAPASS       = 10013;
    public static final int FS_SGH_USERCERT_UNREGISTER        = 10014;
    public static final int FS_SGH_CERT_EXIST                 = 10015;
    public static final int FS_SGH_USERCERT_INVALID           = 10016;
    public static final int FS_SGH_VERIFY_FAIL                = 10017;
    public static final int FS_SGH_INVALID_CERTFORMAT         = 10018;
    public static final int FS_SGH_PARMENTER_MISSING          = 10019;
    public static final int FS_SGH_USERID_NO_MATCH_CERTEXTRA  = 10020;
    public static final int FS_SGH_INVALID_ISSUERID           = 10021;
    
    /**
     * Message texts that getErrorMsg picks per code; a code with no matching case gives an empty
     * text inside the prefix.
     */
    private static final String FS_SGH_MSG_SUCCESS            = "成功";
    private static final String FS_SGH_MSG_VAUSER_NOT_LOGIN   = "VA使用者未登入";
    private static final String FS_SGH_MSG_INVALID_LOGIN_VAUSER  = "登入的VA使用者無效";
    private static final String FS_SGH_MSG_INVALID_LOGIN_VAPASS  = "登入的VA密碼無效";
    
    private static final String FS_SGH_MSG_USERCERT_UNREGISTER = "資料未註冊";
    private static final String FS_SGH_MSG_CERT_EXIST           = "相同的憑證已註冊";
    private static final String FS_SGH_MSG_USERCERT_INVALID     = "憑證與註冊資料不符";
    private static final String FS_SGH_MSG_VERIFY_FAIL          = "驗章失敗";
    private static final String FS_SGH_MSG_INVALID_CERTFORMAT   = "憑證格式錯誤";
    private static final String FS_SGH_MSG_PARMENTER_MISSING    = "參數不足，某些參數未填入";
    private static final String FS_SGH_MSG_USERID_NO_MATCH_CERTEXTRA = "該UserID已註冊憑證的身分證字號或公司統一編號，與目前要註冊的不符";
    private static final String FS_SGH_MSG_INVALID_ISSUERID     = "要註冊的憑證種類不正確";

    /**
     * Raw VA return codes that are recognised and remapped; any other nonzero VA code is passed
     * through, or inside the verify loops just moves on to the next key set.
     */
    private static final int SS_RTN_DB_NODATA = 9055;
    private static final int SS_RTN_CERT_EXIST = 9064;
    private static final int SS_RTN_CERT_INVALID = 5008;
    private static final int SS_RTN_CRL_NOT_FOUND = 5032;
    private static final int SS_RTN_INVALID_SIGNATURE = 5036;
    
    /**
     * Column indexes into a user-certificate row as read through FSSS_GetUserCertInfo; only the
     * USERID and CERT columns are used here.
     */
    public static final int FS_USERTCERT_FIELD_APIID                    = 0;
    public static final int FS_USERTCERT_FIELD_USERID                   = 1;
    public static final int FS_USERTCERT_FIELD_EVENTID                  = 2;
    public static final int FS_USERTCERT_FIELD_CERT                     = 3;
    
    /**
     * Certificate extension OIDs read through FSSS_GetCertExtra: the first is looked up in
     * mapTypeOID to give the issuer ID, and the other two feed getExtraID.
     */
    private static final String FS_CERT_EXTRA_TYPE_OID = "2.16.886.1.100.2.1";
    private static final String FS_CERT_EXTRA_PID_OID = "2.16.886.1.100.2.51";
    private static final String FS_CERT_EXTRA_BID_OID = "2.16.886.1.100.2.101";
    /**
     * Filled only by the logging-in constructor; the no-argument constructor leaves it empty, but
     * then no operation gets past the login check to read it.
     */
    private HashMap mapTypeOID = new HashMap();
    /**
     * Issuer IDs that mapTypeOID maps to; FSVA_RegisterUserCert compares the parsed certificate's
     * ID with one of these.
     */
    private static final String FS_ISSUER_ID_GCA = "GCA";
    private static final String FS_ISSUER_ID_MOEACA = "MOEACA";
    private static final String FS_ISSUER_ID_MOICA = "MOICA";
    private static final String FS_ISSUER_ID_XCA = "XCA";

    /**
     * Null after the no-argument constructor; every VA call goes through this one instance, and
     * the code reads its getters right after each call to collect that call's results.
     */
    private VAFacade gRA;
    /**
     * Passed as the application ID to every VA call that takes one, so all registrations and logs
     * handled here sit under this one ID.
     */
    private String FSCGH_APID = "VACGH";
    /**
     * Passed as the log message argument to the login and later VA calls; it is never reassigned
     * in this class.
     */
    private String gsLogMsg = "";
    /**
     * Session key taken from the VA layer after a successful login and sent as the first argument
     * of every later VA call.
     */
    private String gsUserKey1 = "";
    private String gsBody = "";
    /**
     * Gate for every operation that takes arguments: while false, each one returns giErrorCode
     * unchanged, so a failed-login code stays until a new instance is built.
     */
    private boolean gbLoginOK = false;
    
    
    /**
     * Result of the last operation: 0, an FS_SGH_ code, a raw VA code, or -999 when doClear ran
     * but no later step set it.
     */
    private int    giErrorCode = 0;
    /**
     * Text for giErrorCode; when it is null or empty, FSVA_GetErrorMsg falls back to the VA
     * layer's message.
     */
    private String gsErrorMsg = null;
    /**
     * The VA layer's own code and message, copied by setVAErrorMsg after each VA call and kept
     * even when giErrorCode is remapped.
     */
    private int    giVAErrorCode = 0;
    private String gsVAErrorMsg  = null;
    
    /**
     * Parsed fields of the certificate from the last verify, parse, register, unregister or update
     * call; they are null after doClear until a parse succeeds.
     */
    private String gsCert = null;
    private String gsCert_Issuer = null;
    private String gsCert_IssuerID = null;
    private String gsCert_Subject = null;
    private String gsCert_Serial = null;
    private String gsCert_Finger = null;
    private String gsCert_Notbefore = null;
    private String gsCert_Notafter = null;
    private String gsCert_ExtraID = null;
    /**
     * Subject attribute name to value, rebuilt by parseSubject; doClear sets it to null, so the
     * keyed subject getter returns null until the next parse.
     */
    private HashMap mapSubject = new HashMap();
    
    /**
     * Filled only by FSVA_CheckUserCert, from the first registered row that matches the
     * certificate hash.
     */
    private String   gsUserCert_UserID = null;
    /**
     * -999 means no status was read; FSVA_CheckUserCert treats status 1 as unregistered.
     */
    private int      giUserCert_Status = -999;
    private int      giUserCert_Count = 0;
    private int      giUserCert_Fields = 0;
    /**
     * Rows-by-fields copy of the FSSS_QueryUserCert results made by FSVA_QueryUserCert, sized by
     * giUserCert_Count and giUserCert_Fields.
     */
    private String[][] gsLstUserCert = null;
    
    private int    giTransLog_Count = 0;
    private int    giTransLog_Fields = 0;
    /**
     * Rows-by-fields copy of the FSSS_QueryTransLog results made by FSVA_QueryTransLog, sized by
     * giTransLog_Count and giTransLog_Fields.
     */
    private String[][] gsLstTransLog = null;

    /**
     * Leaves gbLoginOK false and gRA null, so every login-gated FSVA_ operation returns
     * FS_SGH_VAUSER_NOT_LOGIN at once without calling the VA layer.
     */
    public FSCGHFacade() {
            gbLoginOK = false;
            // With gsErrorMsg set here, FSVA_GetErrorMsg returns this text and never has to ask
            // gRA.
            giErrorCode = FS_SGH_VAUSER_NOT_LOGIN;
            gsErrorMsg = getErrorMsg(giErrorCode);
    }

    /**
     * Builds the type-OID table, opens a VAFacade on sURL and logs in; on success it stores the
     * session key and sets gbLoginOK, otherwise giErrorCode keeps the VA login code and gsErrorMsg
     * stays null, so the error text comes from the VA layer.
     */
    public FSCGHFacade(String sLoginID, String sLoginPass, String sURL, String sMsg){
        // certificate type OID -> issuer ID
        mapTypeOID.put("2.16.886.1.100.3.2.11", FS_ISSUER_ID_XCA);
        mapTypeOID.put("2.16.886.1.100.3.2.2.2.1", FS_ISSUER_ID_XCA);
        mapTypeOID.put("2.16.886.1.100.3.2.2.2.2", FS_ISSUER_ID_XCA);
        mapTypeOID.put("2.16.886.1.100.3.2.1.1", FS_ISSUER_ID_GCA);
        mapTypeOID.put("2.16.886.1.100.3.2.1.2", FS_ISSUER_ID_GCA);
        mapTypeOID.put("2.16.886.1.100.3.3.1", FS_ISSUER_ID_GCA);
        mapTypeOID.put("2.16.886.1.100.3.1.1", FS_ISSUER_ID_MOICA);
        mapTypeOID.put("2.16.886.1.100.3.2.2.1.1", FS_ISSUER_ID_MOEACA);
        mapTypeOID.put("2.16.886.1.100.3.2.3.1", FS_ISSUER_ID_MOEACA);
        mapTypeOID.put("2.16.886.1.100.3.2.3.3.1", FS_ISSUER_ID_MOEACA);
            
        gRA = new VAFacade(sURL);
        // A nonzero return leaves the instance locked out, since every gated operation then
        // returns this code.
        giErrorCode = gRA.FSRA2_Login(sLoginID, sLoginPass, gsLogMsg);
        if(giErrorCode == 0){
            // Key1 is read right after a successful login; all later operations pass it as their
            // first argument.
            gsUserKey1 = gRA.FSRA2_GetKey1();            
            gbLoginOK = true;
        } else {
            gbLoginOK = false;
        }
    }
    /**
     * Builds a three-line text joined by CRLF: the facade message, the VA code, then the VA
     * message. For example, code 10017 with VA code 5036 gives the verify-fail text, then 5036,
     * then the VA text.
     */
    private String getErrorMsg3(int iCode, int iRaCode, String sRaMsg){
        return new StringBuffer().append(getErrorMsg(iCode)).append("\r\n").append(Integer.toString(iRaCode)).append("\r\n").append(sRaMsg).toString();
    }
    private String getErrorMsg(int iCode){
        return this.getErrorMsg(iCode, null);
    }    
    /**
     * Maps iCode to its message, optionally adds sOtherMsg after a space and newline, then wraps
     * the result as [FSCGHFacade]text followed by a period. For example, 10019 with no extra text
     * gives the parameter-missing text between the prefix and the period, and an unmapped code
     * gives just [FSCGHFacade].
     */
    private String getErrorMsg(int iCode, String sOtherMsg){
        String str = "";
        switch(iCode){
            case FS_SGH_SUCCESS     :       str = FS_SGH_MSG_SUCCESS            ; break;
            case FS_SGH_VAUSER_NOT_LOGIN  : str = FS_SGH_MSG_VAUSER_NOT_LOGIN ; break;
            case FS_SGH_INVALID_LOGIN_VAUSER: str = FS_SGH_MSG_INVALID_LOGIN_VAUSER ;break;
            case FS_SGH_INVALID_LOGIN_VAPASS: str = FS_SGH_MSG_INVALID_LOGIN_VAPASS ;break;
            case FS_SGH_USERCERT_UNREGISTER : str = FS_SGH_MSG_USERCERT_UNREGISTER; break;
            case FS_SGH_CERT_EXIST          : str = FS_SGH_MSG_CERT_EXIST         ; break;
            case FS_SGH_USERCERT_INVALID    : str = FS_SGH_MSG_USERCERT_INVALID   ; break;
            case FS_SGH_VERIFY_FAIL         : str = FS_SGH_MSG_VERIFY_FAIL        ; break;
            case FS_SGH_INVALID_CERTFORMAT  : str = FS_SGH_MSG_INVALID_CERTFORMAT ; break;
            case FS_SGH_PARMENTER_MISSING   : str = FS_SGH_MSG_PARMENTER_MISSING  ; break;
            case FS_SGH_INVALID_ISSUERID    : str = FS_SGH_MSG_INVALID_ISSUERID  ; break;
            case FS_SGH_USERID_NO_MATCH_CERTEXTRA: str = FS_SGH_MSG_USERID_NO_MATCH_CERTEXTRA; break;
        }
        if(sOtherMsg != null){
            str = new StringBuffer().append(str).append(" \n").append(sOtherMsg).toString();
        }
        str = new StringBuffer().append("[FSCGHFacade]").append(str).append(".").toString();
        return str;
    }
    /**
     * Resets every per-call result before an operation runs, so the getters never mix results of
     * two calls. The error code becomes -999 and the messages become empty rather than null, which
     * still lets FSVA_GetErrorMsg fall back to the VA text.
     */
    private void doClear(){
        gsCert = null;
        gsCert_Subject = null;
        gsCert_Serial = null;
        gsCert_Issuer = null;
        gsCert_IssuerID = null;
        gsCert_Finger = null;
        gsCert_Notbefore = null;
        gsCert_Notafter = null;
        gsCert_ExtraID = null;
        // Set to null rather than to an empty map, so FSVA_GetCert_Subject(String) returns null
        // until parseSubject rebuilds it.
        mapSubject = null;
        
        gsUserCert_UserID = null;
        giUserCert_Status = -999;
        giUserCert_Count = 0;
        giUserCert_Fields = 0;
        gsLstUserCert = null;
        
        giTransLog_Count = 0;
        giTransLog_Fields = 0;
        gsLstTransLog = null;

        giErrorCode = -999;
        gsErrorMsg = "";
        
        giVAErrorCode = -999;
        gsVAErrorMsg = "";
        gsBody = "";
        
    }
    /**
     * Rejects null or empty input by setting FS_SGH_PARMENTER_MISSING and a message naming the
     * argument; callers return giErrorCode at once when it gives false. For example, sCert equal
     * to the empty string gives the missing-parameter text, a space, then sCert.
     */
    private boolean checkParmenter(String sKey, String sHitMsg){
        boolean rtn = true;
        if((sKey == null) || (sKey.length() == 0)){
            giErrorCode = FS_SGH_PARMENTER_MISSING;
            gsErrorMsg = new StringBuffer().append(getErrorMsg(giErrorCode)).append(" ").append(sHitMsg).toString();
            rtn = false;
        }        
        return rtn;
    }
    
    /**
     * Looks up a certificate type OID; null input or an OID absent from mapTypeOID gives null, and
     * FSVA_RegisterUserCert treats that as a mismatch for any requested issuer.
     */
    private String getIsserID(String sOID){
        String rtn = null;
        if(sOID != null){
            rtn = (String)mapTypeOID.get(sOID);
        }
        return rtn;
    }
    /**
     * Prefers the first extension value and falls back to the second; a value counts as missing
     * when it is null, empty or the literal text null. For example, sPID equal to "null" and sBID
     * equal to "12345678" returns 12345678, and both missing returns null.
     */
    private String getExtraID(String sPID, String sBID){
        String rtn = null;
        if((sPID == null) || (sPID.length() <= 0) || (sPID.equals("null"))){
            if((sBID != null) && (sBID.length() > 0) && (!sBID.equals("null")) ){
                rtn = sBID;
            }
        } else {
            rtn = sPID;
        }
        
        return rtn;
    }    
    /**
     * Splits the subject into lines and stores each line's trimmed name and value; it runs only
     * when gsCert_Subject is non-null, so callers must set that field first. For example, CN=Ann
     * and C=TW on two lines give CN to Ann and C to TW.
     */
    private void parseSubject(String sSubject){
        this.mapSubject = new HashMap();
        if(gsCert_Subject != null){
            StringTokenizer sToken = new StringTokenizer(sSubject, "\n");
            int iLen = sToken.countTokens();
            for(int k=0; k < iLen; k++){
                
                // Splitting on every '=' cuts a value such as a=b down to a, and a repeated
                // attribute name overwrites the earlier value.
                StringTokenizer sToken2 = new StringTokenizer(sToken.nextToken(), "=");
                try{
                    // A line with no '=' has only one token, so the second nextToken throws and
                    // the catch drops just that line.
                    mapSubject.put(sToken2.nextToken().trim(), sToken2.nextToken().trim());
                }catch(Exception e){}
            }
        }
    }
    
    
    
    public int FSVA_GetErrorCode(){
        return giErrorCode;
    }
    /**
     * Returns this facade's text when it is set; otherwise, for example after a raw VA code was
     * passed through or after a failed login, it returns the VA layer's current message.
     */
    public String FSVA_GetErrorMsg(){
        if((gsErrorMsg != null) && (gsErrorMsg.length() > 0)){
            return gsErrorMsg;
        }
        return gRA.FSRA2_GetErrorMsg();
    }
    /**
     * Get the version of VA lib
     */
    public String FSVA_GetVersion(){
        return VERSION;
    }
    /**
     * Holds the VA layer's code from the last VA call, not giErrorCode; it is -999 after doClear
     * if no VA call followed.
     */
    public int FSVA_GetVAErrorCode(){
        return giVAErrorCode;
    }
    public String FSVA_GetVAErrorMsg(){
        return gsVAErrorMsg;
    }
    /**
     * Copies the VA layer's latest code and message; each operation calls it right after each VA
     * call, so the pair reflects that call.
     */
    private void setVAErrorMsg(VAFacade ra){
        if (ra != null){
            this.giVAErrorCode = ra.FSRA2_GetErrorCode();
            this.gsVAErrorMsg = ra.FSRA2_GetErrorMsg();
        }
    }
    
    /**
     * Delegates to the VA layer without the login check or doClear, so it leaves every error and
     * result field as it was.
     */
    public String FSVA_PasswordHash(String sPass) throws NoSuchAlgorithmException{
        return gRA.passwordHash(sPass);
    }
    
    public String FSVA_GetBody(){
        return gsBody;
    }
    public String FSVA_GetCert(){
        return gsCert;
    }
    public String FSVA_GetCert_Serial(){
        return gsCert_Serial;
    }
    
    public String FSVA_GetCert_Subject(){
        return gsCert_Subject;
    }
    
    /**
     * Looks up one subject attribute parsed by parseSubject, such as CN; returns null when nothing
     * has been parsed or the name is absent.
     */
    public String FSVA_GetCert_Subject(String sID){
        if(this.mapSubject == null){
            return null;
        }
        return (String) this.mapSubject.get(sID);
    }
    
    public String FSVA_GetCert_Finger(){
        return gsCert_Finger;
    }
    public String FSVA_GetCert_Issuer(){
        return gsCert_Issuer;
    }
    public String FSVA_GetCert_IssuerID(){
        return gsCert_IssuerID;
    }
    public String FSVA_GetCert_Notbefore(){
        return gsCert_Notbefore;
    }
    public String FSVA_GetCert_Notafter(){
        return gsCert_Notafter;
    }
    public String FSVA_GetCert_ExtraID(){
        return gsCert_ExtraID;
    }

    public String FSVA_GetUserCert_UserID(){
        return gsUserCert_UserID;
    }
    public int FSVA_GetUserCert_Status(){
        return giUserCert_Status;
    }    
    public int FSVA_GetUserCert_Count(){
        return giUserCert_Count;
    }    
    public int FSVA_GetUserCert_Fields(){
        return giUserCert_Fields;
    }    
    /**
     * Valid indexes run from 0 to count minus 1 and from 0 to fields minus 1; other values throw
     * ArrayIndexOutOfBoundsException. Returns null before a successful FSVA_QueryUserCert.
     */
    public String FSVA_GetUserCert_Info(int i, int j){
        if(gsLstUserCert == null){
            return null;
        }
        return gsLstUserCert[i][j];
    }
    
    public int FSVA_GetLog_Count(){
        return giTransLog_Count;
    }
    public int FSVA_GetLog_Fields(){
        return giTransLog_Fields;
    }
    /**
     * Same indexing rule as FSVA_GetUserCert_Info, using the log count and field count; returns
     * null before a successful FSVA_QueryTransLog.
     */
    public String FSVA_GetLog_Info(int i, int j){
        if(gsLstTransLog == null){
            return null;
        }
        return gsLstTransLog[i][j];
    }    
    
    /**
     * Full check of a signed message: verifies the signature against each key set, parses the
     * signer certificate, finds its registration by hash, optionally logs the transaction, then
     * validates the registration. Returns 0 only when every step passes and the status is not 1;
     * the user ID found is then available from FSVA_GetUserCert_UserID.
     */
    public int FSVA_CheckUserCert(String sKeyName, String sSignature, String sData){
        if(gbLoginOK == false){
            return giErrorCode;
        }
        this.doClear();
        if(!this.checkParmenter(sKeyName,"sKeyName")){
            return giErrorCode;
        }
        if(!this.checkParmenter(sSignature,"sSignature")){
            return giErrorCode;
        }
        if(!this.checkParmenter(sData,"sData")){
            return giErrorCode;
        }
        
        //Call Verify
        String sKey1 = this.gsUserKey1;
        // sKeyName is a comma-separated list of key set names, tried in order until one verifies
        // or a stopping code comes back.
        String sKeySet = sKeyName;
        String sSubject = null ;
        int iFlags = 1;
        if(isCheckCRL){
            iFlags = 3;
        }
        
        int issFlags = 0;
        int    iKeyUsage = 128;
        // One timestamp is shared by every key-set attempt in this call.
        Date vTime =  new Date();
        boolean rtnAdditional = true;
        String sLogMsg = this.gsLogMsg;
        String sAPID = this.FSCGH_APID;
        // Starts null; it is filled from the registration row once the hash lookup succeeds.
        String sUserID = null;
        String sEventID = null;
        int    iLogSource = 0;
        //try each key set in the comma-separated list
        StringTokenizer sToken = new StringTokenizer(sKeySet, ",");
        // The token count fixes the loop bound. A list such as "," has no tokens, so the loop
        // never runs, giErrorCode stays -999 from doClear, and the call ends with
        // FS_SGH_VERIFY_FAIL.
        int iSize = sToken.countTokens();
        int iVerifyCode = 0;
        String sVerifyMsg = "";
        String lstKeySet = "";
        for(int i=0; i<iSize; i++){
            sKeySet = sToken.nextToken();
            // Collects the key sets tried, for the failure message; after two attempts it reads
            // A,B, for example.
            lstKeySet = new StringBuffer().append(lstKeySet).append(sKeySet).append(",").toString();
             
            int iFlags2 = iFlags;
            // With the default flags, a key set such as XGTESTCA is verified with 1 while the
            // others use 3.
            if((sKeySet.indexOf("GTESTCA") >= 0) && (isCheckCRL_GTestCA == false)){
                iFlags2 = 1;
            }
            
            giErrorCode = gRA.FSSS_Verify2(sKey1, sKeySet, sSignature, sData, sSubject, iFlags2, issFlags, iKeyUsage, vTime, rtnAdditional, sLogMsg);
            // Each attempt overwrites the code and message later saved to the transaction log, so
            // the log records the last attempt.
            iVerifyCode = gRA.FSRA2_GetErrorCode();
            sVerifyMsg = gRA.FSRA2_GetErrorMsg();
            this.setVAErrorMsg(gRA);
            // A bad certificate format ends the call with FS_SGH_INVALID_CERTFORMAT without trying
            // any further key sets.
            if(giErrorCode == SS_RTN_CERT_INVALID){
                giErrorCode = FS_SGH_INVALID_CERTFORMAT;
                gsErrorMsg = this.getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg());
                return giErrorCode;
            } else if(giErrorCode == SS_RTN_CRL_NOT_FOUND ){
                gsErrorMsg = new StringBuffer()
                .append(this.getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg()))
                .append(". KeySet:").append(sKeySet).toString();
                return giErrorCode;
            } else if(giErrorCode == SS_RTN_INVALID_SIGNATURE){
                break;
            } else if(giErrorCode == 0){
                break;
            }
        }
        // Reached with the last attempt's code. For example, key sets A and B both failing with
        // other codes give FS_SGH_VERIFY_FAIL and a message ending in KeySet List:A,B,.
        if(giErrorCode != 0){
            giErrorCode = FS_SGH_VERIFY_FAIL;
            gsErrorMsg = new StringBuffer()
            .append(this.getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg()))
            .append(". KeySet List:").append(lstKeySet).toString();
            return giErrorCode;
        }
        
        //FSSS_ParseCertByCert
        gsCert = gRA.FSSS_GetCert();
        gsCert_Subject = gRA.FSSS_GetSubject();
        gsCert_Serial = gRA.FSSS_GetSerial();
        // parseSubject depends on gsCert_Subject having been set on the line above.
        this.parseSubject(gsCert_Subject);
        giErrorCode = gRA.FSSS_ParseCertByCert(sKey1, gsCert, null);
        this.setVAErrorMsg(gRA);
        if(giErrorCode == SS_RTN_CERT_INVALID){
            giErrorCode = FS_SGH_INVALID_CERTFORMAT;
            gsErrorMsg = getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg());
            return giErrorCode;
        } else if(giErrorCode != 0){
            return giErrorCode;
        }
        gsCert_Finger = gRA.FSSS_GetCertHash();
        gsCert_Notbefore = gRA.FSSS_GetNotbefore();
        gsCert_Notafter = gRA.FSSS_GetNotafter();
        gsCert_Issuer = gRA.FSSS_GetIssuer();
        gsCert_IssuerID = this.getIsserID(gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_TYPE_OID));
        gsCert_ExtraID = this.getExtraID(gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_PID_OID),  
                                    gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_BID_OID));
        
        //FSSS_QueryUserCert(by FSSS_GetCertHash) 
        giErrorCode = gRA.FSSS_QueryUserCert(sKey1, sAPID, sUserID, sEventID, gsCert_Finger, iLogSource, null);        
        this.setVAErrorMsg(gRA);
        if(giErrorCode == SS_RTN_DB_NODATA){
            giErrorCode = FS_SGH_USERCERT_UNREGISTER ;
            gsErrorMsg = getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg());
            return giErrorCode;
        } else if(giErrorCode != 0){
            return giErrorCode;
        }
        // Takes the user ID from row 0; the later steps log and validate under that ID.
        sUserID = gRA.FSSS_GetUserCertInfo(0,FS_USERTCERT_FIELD_USERID);
        gsUserCert_UserID = sUserID;   
        
        //FSSS_GetTransID & FSSS_SaveTranslog
        if(this.isSaveLog){
            giErrorCode = gRA.FSSS_GetTransID(sKey1, sAPID, null);
            this.setVAErrorMsg(gRA);
            if(giErrorCode != 0){
                return giErrorCode;
            }
            String sTransID = gRA.FSSS_GetTransIDValue();            
            giErrorCode = gRA.FSSS_SaveTransLog(
                    sKey1, sAPID, sUserID, sEventID, sTransID, sData, sSignature, iVerifyCode, sVerifyMsg, null);
                    this.setVAErrorMsg(gRA);
            if(giErrorCode != 0) {
                return giErrorCode;
            }
        }
        
        //FSSS_ValidateUserCert
        giErrorCode = gRA.FSSS_ValidateUserCert(sKey1, sAPID, sUserID, sEventID, gsCert, null);
        this.setVAErrorMsg(gRA);
        if(giErrorCode != 0) {
            return giErrorCode;
        }        
        
        //Final Judgement
        giUserCert_Status = gRA.FSSS_GetUserCertStatus();
        // Status 1 is mapped to FS_SGH_USERCERT_UNREGISTER; any other status returns the 0 from
        // the validate call.
        if(giUserCert_Status == 1){
            giErrorCode = FS_SGH_USERCERT_UNREGISTER;
            gsErrorMsg = getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg());
            return giErrorCode;
        }
        return giErrorCode;
    }
    
    /**
     * Signature check without any registration lookup: same key-set loop and certificate parse as
     * FSVA_CheckUserCert, but no logging or validation. Unlike that method, a missing CRL or an
     * invalid signature stops the loop and becomes FS_SGH_VERIFY_FAIL, and a bad format during
     * verify moves on to the next key set.
     */
    public int FSVA_VerifyUserCert(String sKeyName, String sSignature, String sData){
        if(gbLoginOK == false){
            return giErrorCode;
        }
        this.doClear();
        if(!this.checkParmenter(sKeyName,"sKeyName")){
            return giErrorCode;
        }
        if(!this.checkParmenter(sSignature,"sSignature")){
            return giErrorCode;
        }
        if(!this.checkParmenter(sData,"sData")){
            return giErrorCode;
        }
         
        //Call Verify
        String sKey1 = this.gsUserKey1;
        String sKeySet = sKeyName;
        String sSubject = null ;
        int iFlags = 1;
        if(this.isCheckCRL){
            iFlags = 3;
        }
        int issFlags = 0;
        int    iKeyUsage = 128;
        Date vTime =  new Date();
        boolean rtnAdditional = true;
        String sLogMsg = this.gsLogMsg;
        //try each key set in the comma-separated list
        StringTokenizer sToken = new StringTokenizer(sKeySet, ",");
        int iSize = sToken.countTokens();
        for(int i=0; i<iSize; i++){
            sKeySet = sToken.nextToken();            
             
            int iFlags2 = iFlags;
            if((sKeySet.indexOf("GTESTCA") >= 0) && (isCheckCRL_GTestCA == false)){
                iFlags2 = 1;
            }
            
            giErrorCode = gRA.FSSS_Verify2(sKey1, sKeySet, sSignature, sData, sSubject, iFlags2, issFlags, iKeyUsage, vTime, rtnAdditional, sLogMsg);
            gRA.FSRA2_GetErrorCode();
            gRA.FSRA2_GetErrorMsg();
            this.setVAErrorMsg(gRA);
            if(giErrorCode == 0){
                break;
            } else if(giErrorCode == SS_RTN_CRL_NOT_FOUND ){
                break;//no need to check others
            } else if(giErrorCode == SS_RTN_INVALID_SIGNATURE ){
                break;//no need to check others
            }
        }
        // Every failing outcome, including an empty key-set list that leaves -999, becomes
        // FS_SGH_VERIFY_FAIL with the VA code and text appended.
        if(giErrorCode != 0){
            giErrorCode = FS_SGH_VERIFY_FAIL;
            gsErrorMsg = getErrorMsg3(
                    giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg());
            return giErrorCode;
        }        
        //FSSS_ParseCertByCert
        gsCert = gRA.FSSS_GetCert();
        gsCert_Subject = gRA.FSSS_GetSubject();
        gsCert_Serial = gRA.FSSS_GetSerial();
        this.parseSubject(gsCert_Subject);
        giErrorCode = gRA.FSSS_ParseCertByCert(sKey1, gsCert, null);
        this.setVAErrorMsg(gRA);
        if(giErrorCode == SS_RTN_CERT_INVALID){
            giErrorCode = FS_SGH_INVALID_CERTFORMAT;
            gsErrorMsg = this.getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg());
            return giErrorCode;
        } else if(giErrorCode != 0){
            return giErrorCode;
        }
        gsCert_Finger = gRA.FSSS_GetCertHash();
        gsCert_Notbefore = gRA.FSSS_GetNotbefore();
        gsCert_Notafter = gRA.FSSS_GetNotafter();
        gsCert_Issuer = gRA.FSSS_GetIssuer();
        gsCert_IssuerID = this.getIsserID(gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_TYPE_OID));
        gsCert_ExtraID = this.getExtraID(gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_PID_OID),  
                                    gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_BID_OID));
        return giErrorCode;
    }
   
    /**
     * Queries this application's transaction log for sUserID; the verify result, date range,
     * issuer and serial filters go to the VA layer as given, nulls included. Only sUserID is
     * required.
     */
    public int FSVA_QueryTransLog(String sUserID, String sVerifyResult, Date dBeginTransDate, Date dEndTransDate, 
            String sIssuer, String sSerial){
        if(gbLoginOK == false){
            return giErrorCode;
        }
        this.doClear();
        if(!this.checkParmenter(sUserID,"sUserID")){
            return giErrorCode;
        }   
        
        //Call QueryTransLog
        String sKey1 = this.gsUserKey1;
        String sAPID = this.FSCGH_APID;
        String sEventID = null;
        String sTransID = null;
        int iLogSource = 0;
        String sLogMsg = this.gsLogMsg;
        giErrorCode = gRA.FSSS_QueryTransLog(sKey1, sAPID, sUserID, sEventID, sTransID, sVerifyResult, dBeginTransDate, dEndTransDate, sIssuer, sSerial, iLogSource, sLogMsg);
        this.setVAErrorMsg(gRA);
        if(giErrorCode != 0){
            return giErrorCode;
        }
        
        // The array is sized from the VA counts after a successful query, then filled cell by
        // cell. The counts are stored last, so a failed query leaves them at 0 from doClear.
        gsLstTransLog = new String[gRA.FSSS_GetLogCount()][gRA.FSSS_GetLogFieldCount()];
        for(int i=0;i<gRA.FSSS_GetLogCount();i++){
            for(int j=0;j<gRA.FSSS_GetLogFieldCount();j++){
                gsLstTransLog[i][j] = gRA.FSSS_GetLogInfo(i, j);
            }
        }
        giTransLog_Count = gRA.FSSS_GetLogCount();
        giTransLog_Fields = gRA.FSSS_GetLogFieldCount();
        return giErrorCode;
    }
                  
    /**
     * Shortcut that registers only when the certificate's issuer ID is MOICA.
     */
    public int FSVA_RegisterUserCert1(String sUserID, String sCert){
        return FSVA_RegisterUserCert(sUserID, sCert, FS_ISSUER_ID_MOICA);
    }    
    /**
     * Shortcut that registers only when the certificate's issuer ID is MOEACA.
     */
    public int FSVA_RegisterUserCert2(String sUserID, String sCert){
        return FSVA_RegisterUserCert(sUserID, sCert, FS_ISSUER_ID_MOEACA);
    }
    /**
     * Registers sCert for sUserID after three checks: the certificate must parse, its issuer ID
     * must equal sIssuerID when that is non-null, and every parsable certificate already
     * registered to the user must carry the same personal or business ID. A duplicate certificate
     * maps to FS_SGH_CERT_EXIST; other failures return the raw VA code.
     */
    public int FSVA_RegisterUserCert(String sUserID, String sCert, String sIssuerID){
        if(gbLoginOK == false){
            return giErrorCode;
        }
        this.doClear();
        if(!this.checkParmenter(sUserID,"sUserID")){
            return giErrorCode;
        }
        if(!this.checkParmenter(sCert,"sCert")){
            return giErrorCode;
        }
                
        String sKey1 = this.gsUserKey1;
        String sAPID = this.FSCGH_APID;
        String sEventID = null;
        String sLogMsg = this.gsLogMsg;
        int iLogSource = 0;
        String sOtherInfo = null;
        
        //FSSS_ParseCertByCert
        giErrorCode = gRA.FSSS_ParseCertByCert(sKey1, sCert, null);
        this.setVAErrorMsg(gRA);
        if(giErrorCode == SS_RTN_CERT_INVALID){
            giErrorCode = FS_SGH_INVALID_CERTFORMAT;
            gsErrorMsg = this.getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg());
            return giErrorCode;
        } else if(giErrorCode != 0){
            return giErrorCode;
        }
        // The new certificate's fields are copied now, before the loop below parses stored
        // certificates through the same VA instance.
        gsCert_Serial    = gRA.FSSS_GetSerial();                
        gsCert_Subject   = gRA.FSSS_GetSubject();
        gsCert_Finger    = gRA.FSSS_GetCertHash();
        gsCert_Notbefore = gRA.FSSS_GetNotbefore();
        gsCert_Notafter  = gRA.FSSS_GetNotafter();
        gsCert_Issuer    = gRA.FSSS_GetIssuer();
        gsCert_IssuerID  = this.getIsserID(gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_TYPE_OID));
        gsCert_ExtraID   = this.getExtraID(gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_PID_OID),  
                                           gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_BID_OID));
        
        this.parseSubject(gsCert_Subject);
        //the certificate must be of the requested issuer type
         if((sIssuerID != null) && (!sIssuerID.equals(gsCert_IssuerID))){
            giErrorCode = FS_SGH_INVALID_ISSUERID;
            gsErrorMsg = this.getErrorMsg(giErrorCode);
        
            return giErrorCode;                        
        }
                                
        //FSSS_QueryUserCert: certificates already registered for this user must carry the same ID
        giErrorCode = gRA.FSSS_QueryUserCert(sKey1, sAPID, sUserID, sEventID, null, iLogSource, null); 
        this.setVAErrorMsg(gRA);
        // No rows (9055) is allowed, so a user with nothing registered passes the ID check and
        // goes straight to registration.
        if((giErrorCode != SS_RTN_DB_NODATA) && (giErrorCode != 0)){
            return giErrorCode;
        }
        for(int i=0;i<gRA.FSSS_GetUserCertCount();i++){
            String sDBCert = gRA.FSSS_GetUserCertInfo(i, FS_USERTCERT_FIELD_CERT);//certificate
            // A stored certificate that fails to parse is skipped, as is one that carries neither
            // ID, so neither blocks registration.
            int iCodeTmp = gRA.FSSS_ParseCertByCert(sKey1, sDBCert, null);                
            
            if(iCodeTmp == 0){
                String sExtraID2 = this.getExtraID(gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_PID_OID),  
                                                   gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_BID_OID));
                // IDs are compared ignoring case. For example, stored A123 and new a123 pass,
                // while stored A123 and new B456 stop with FS_SGH_USERID_NO_MATCH_CERTEXTRA before
                // anything is written.
                if((sExtraID2 != null) && (!sExtraID2.equalsIgnoreCase(gsCert_ExtraID))){
                    giErrorCode = FS_SGH_USERID_NO_MATCH_CERTEXTRA;
                    gsErrorMsg = this.getErrorMsg(giErrorCode);
                    return giErrorCode;
                }
            }
        }
        
        giErrorCode = gRA.FSSS_RegisterUserCert(sKey1, sAPID, sUserID, sEventID, sCert, sOtherInfo, sLogMsg);
        this.setVAErrorMsg(gRA);
        // Only the duplicate case is remapped; other nonzero VA codes pass through unchanged.
        if(giErrorCode == SS_RTN_CERT_EXIST){
            giErrorCode = FS_SGH_CERT_EXIST;
            gsErrorMsg = this.getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg());
        }
        
        return giErrorCode;
    }
    /**
     * Removes the registration matching the hash of sCert under sUserID. The certificate is parsed
     * first so the getters show which one was targeted, and no rows maps to
     * FS_SGH_USERCERT_UNREGISTER.
     */
    public int FSVA_UnregisterUserCert(String sUserID, String sCert){
        if(gbLoginOK == false){
            return giErrorCode;
        }
        this.doClear();
        if(!this.checkParmenter(sUserID,"sUserID")){
            return giErrorCode;
        }
        if(!this.checkParmenter(sCert,"sCert")){
            return giErrorCode;
        }
                
        String sKey1 = this.gsUserKey1;
        String sAPID = this.FSCGH_APID;
        String sEventID = null;        
        String sLogMsg = this.gsLogMsg;
        
        //FSSS_ParseCertByCert
        giErrorCode = gRA.FSSS_ParseCertByCert(sKey1, sCert, null);
        this.setVAErrorMsg(gRA);
        if(giErrorCode == SS_RTN_CERT_INVALID){
            giErrorCode = FS_SGH_INVALID_CERTFORMAT;
            gsErrorMsg = this.getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg());
            return giErrorCode;
        } else if(giErrorCode != 0){
            return giErrorCode;
        }
        gsCert_Serial    = gRA.FSSS_GetSerial();                
        gsCert_Subject   = gRA.FSSS_GetSubject();
        gsCert_Finger    = gRA.FSSS_GetCertHash();
        gsCert_Notbefore = gRA.FSSS_GetNotbefore();
        gsCert_Notafter  = gRA.FSSS_GetNotafter();
        gsCert_Issuer    = gRA.FSSS_GetIssuer();
        gsCert_IssuerID  = this.getIsserID(gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_TYPE_OID));
        gsCert_ExtraID   = this.getExtraID(gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_PID_OID),  
                                           gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_BID_OID));
        
        this.parseSubject(gsCert_Subject);
        
        giErrorCode = gRA.FSSS_UnregisterUserCert(sKey1, sAPID, sUserID, sEventID, gsCert_Finger, sLogMsg);
        this.setVAErrorMsg(gRA);
        if(giErrorCode == SS_RTN_DB_NODATA){
            giErrorCode = FS_SGH_USERCERT_UNREGISTER;
            gsErrorMsg = this.getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg());
        }
        
        return giErrorCode;
    }
    /**
     * Moves the registration of sCert, found by its hash, from sOldUserID to sNewUserID; all three
     * arguments are required, and no matching rows maps to FS_SGH_USERCERT_UNREGISTER.
     */
    public int FSVA_UpdateUserCert(String sCert, String sOldUserID, String sNewUserID){
        if(gbLoginOK == false){
            return giErrorCode;
        }
        this.doClear();
        if(!this.checkParmenter(sCert,"sCert")){
            return giErrorCode;
        }
        if(!this.checkParmenter(sOldUserID,"sOldUserID")){
            return giErrorCode;
        }
        if(!this.checkParmenter(sNewUserID,"sNewUserID")){
            return giErrorCode;
        }
                
        String sKey1 = this.gsUserKey1;
        String sAPID = this.FSCGH_APID;
        String sEventID = null;
        String sLogMsg = this.gsLogMsg;
        
        //FSSS_ParseCertByCert
        giErrorCode = gRA.FSSS_ParseCertByCert(sKey1, sCert, null);
        this.setVAErrorMsg(gRA);
        if(giErrorCode == SS_RTN_CERT_INVALID){
            giErrorCode = FS_SGH_INVALID_CERTFORMAT;
            gsErrorMsg = this.getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg());
            return giErrorCode;
        } else if(giErrorCode != 0){
            return giErrorCode;
        }
        gsCert_Serial    = gRA.FSSS_GetSerial();
        gsCert_Subject   = gRA.FSSS_GetSubject();
        gsCert_Finger    = gRA.FSSS_GetCertHash();
        gsCert_Notbefore = gRA.FSSS_GetNotbefore();
        gsCert_Notafter  = gRA.FSSS_GetNotafter();
        gsCert_Issuer    = gRA.FSSS_GetIssuer();
        gsCert_IssuerID  = this.getIsserID(gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_TYPE_OID));
        gsCert_ExtraID   = this.getExtraID(gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_PID_OID),  
                                           gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_BID_OID));
        
        this.parseSubject(gsCert_Subject);
        
        // The same application ID and null event go in for both the old and new side, so the two
        // sides differ only in user ID.
        giErrorCode = gRA.FSSS_UpdateUserCert(sKey1, gsCert_Finger, 
                                              sAPID, sOldUserID, sEventID, 
                                              sAPID, sNewUserID, sEventID, sLogMsg);
        this.setVAErrorMsg(gRA);
        if(giErrorCode == SS_RTN_DB_NODATA){
            giErrorCode = FS_SGH_USERCERT_UNREGISTER;
            gsErrorMsg = this.getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg());
        }
        
        return giErrorCode;
    }   
    /**
     * Lists the registrations for sUserID; no rows maps to FS_SGH_USERCERT_UNREGISTER and leaves
     * the count at 0.
     */
    public int FSVA_QueryUserCert(String sUserID){
        if(gbLoginOK == false){
            return giErrorCode;
        }
        this.doClear();
        if(!this.checkParmenter(sUserID,"sUserID")){
            return giErrorCode;
        }
                
        String sKey1 = this.gsUserKey1;
        String sAPID = this.FSCGH_APID;
        String sEventID = null;
        String sCertHash = null;
        int iLogSource = 0;
        String sLogMsg = this.gsLogMsg;
        giErrorCode = gRA.FSSS_QueryUserCert(sKey1, sAPID, sUserID, sEventID, sCertHash, iLogSource, sLogMsg);        
        this.setVAErrorMsg(gRA);
        if(giErrorCode == SS_RTN_DB_NODATA){
            giErrorCode = FS_SGH_USERCERT_UNREGISTER;
            gsErrorMsg = this.getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg());
            return giErrorCode;
        } else if(giErrorCode != 0){
            return giErrorCode;
        }
        giUserCert_Count = gRA.FSSS_GetUserCertCount();
        giUserCert_Fields = gRA.FSSS_GetUserCertFieldCount();
        // Copied into a local array, so FSVA_GetUserCert_Info reads this copy rather than the VA
        // layer.
        gsLstUserCert = new String[giUserCert_Count][giUserCert_Fields];
        for(int i=0;i<giUserCert_Count;i++){
            for(int j=0;j<giUserCert_Fields;j++){
                gsLstUserCert[i][j] = gRA.FSSS_GetUserCertInfo(i, j);
            }
        }
        
        return giErrorCode;
    }
    /**
     * Asks the VA layer to validate sCert for sUserID; on success it stores the status and sets
     * gsErrorMsg to the VA success text, so FSVA_GetErrorMsg returns that text.
     */
    public int FSVA_ValidateUserCert(String sUserID, String sCert){
        if(gbLoginOK == false){
            return giErrorCode;
        }
        this.doClear();
        if(!this.checkParmenter(sUserID,"sUserID")){
            return giErrorCode;
        }
        if(!this.checkParmenter(sCert,"sCert")){
            return giErrorCode;
        }
        
        String sKey1 = this.gsUserKey1;
        String sAPID = this.FSCGH_APID;
        String sEventID = null;
        String sLogMsg = this.gsLogMsg;
        giErrorCode = gRA.FSSS_ValidateUserCert(sKey1, sAPID, sUserID, sEventID, sCert, sLogMsg);
        this.setVAErrorMsg(gRA);
        if(giErrorCode != 0){
            return giErrorCode;
        }
        
        // Built with code 0, so the first line is the success message.
        gsErrorMsg = this.getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetSuccessMsg());
        giUserCert_Status = gRA.FSSS_GetUserCertStatus();
        return giErrorCode;
    }
    
    /**
     * Parses sCert and fills the certificate getters only on code 0. A format error maps to
     * FS_SGH_INVALID_CERTFORMAT, and any other code passes through with the fields left null.
     * Unlike the other parse calls, this one passes gsLogMsg as the log argument.
     */
    public int FSVA_ParseCert(String sCert){
        if(gbLoginOK == false){
            return giErrorCode;
        }
        this.doClear();
        
        if(!this.checkParmenter(sCert,"sCert")){
            return giErrorCode;
        }
                
        String sKey1 = this.gsUserKey1;
        String sLogMsg = this.gsLogMsg;
        giErrorCode = gRA.FSSS_ParseCertByCert(sKey1, sCert, sLogMsg);
        this.setVAErrorMsg(gRA);
        if(giErrorCode == SS_RTN_CERT_INVALID){
            giErrorCode = FS_SGH_INVALID_CERTFORMAT;
            gsErrorMsg = this.getErrorMsg3(giErrorCode, gRA.FSRA2_GetErrorCode(), gRA.FSRA2_GetErrorMsg());
            return giErrorCode;
        }
        
        //Result handle
        if(giErrorCode == 0){
            gsCert_Serial    = gRA.FSSS_GetSerial();                
            gsCert_Subject   = gRA.FSSS_GetSubject();
            gsCert_Finger    = gRA.FSSS_GetCertHash();
            gsCert_Notbefore = gRA.FSSS_GetNotbefore();
            gsCert_Notafter  = gRA.FSSS_GetNotafter();
            gsCert_Issuer    = gRA.FSSS_GetIssuer();
            gsCert_IssuerID  = this.getIsserID(gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_TYPE_OID));
            gsCert_ExtraID   = this.getExtraID(gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_PID_OID),  
                                               gRA.FSSS_GetCertExtra(FS_CERT_EXTRA_BID_OID));
            this.parseSubject(gsCert_Subject);
        }
        
        return giErrorCode;
    }
    
    /**
     * Asks the VA layer to start the service using sSysPass, which is required; the VA code comes
     * back unchanged.
     */
    public int FSVA_ServiceStart(String sSysPass){
        if(gbLoginOK == false){
            return giErrorCode;
        }
        this.doClear();
        if(!this.checkParmenter(sSysPass,"sSysPass")){
            return giErrorCode;
        }
                
        String sKey1 = this.gsUserKey1;
        String sLogMsg = this.gsLogMsg;
        giErrorCode = gRA.FSRA2_AdmStartService(sKey1, sSysPass, sLogMsg);
        this.setVAErrorMsg(gRA);
        if(giErrorCode != 0){
            return giErrorCode;
        }
        
        return giErrorCode;
    }
    /**
     * Same flow as FSVA_ServiceStart, but asks the VA layer to suspend the service.
     */
    public int FSVA_ServiceSuspend(String sSysPass){
        if(gbLoginOK == false){
            return giErrorCode;
        }
        this.doClear();
        if(!this.checkParmenter(sSysPass,"sSysPass")){
            return giErrorCode;
        }
                
        String sKey1 = this.gsUserKey1;
        String sLogMsg = this.gsLogMsg;
        giErrorCode = gRA.FSRA2_AdmSuspendService(sKey1, sSysPass, sLogMsg);
        this.setVAErrorMsg(gRA);
        if(giErrorCode != 0){
            return giErrorCode;
        }
        
        return giErrorCode;
    }
    /**
     * Returns null when not logged in; otherwise returns the VA success text on code 0 or the VA
     * error text, with giErrorCode holding the code.
     */
    public String FSVA_ServiceMoniter(){
        String sSysStatus = null;
        if(gbLoginOK == false){
            return sSysStatus;
        }
        this.doClear();
        
        //Call FSRA2_AdmMoniter
        String sLogMsg = this.gsLogMsg;
        giErrorCode = gRA.FSRA2_AdmMoniter(sLogMsg);
        this.setVAErrorMsg(gRA);
        if(giErrorCode == 0){
            sSysStatus =gRA.FSRA2_GetSuccessMsg();
        } else {
            sSysStatus=gRA.FSRA2_GetErrorMsg();
        }
        
        return sSysStatus;
    }

    /**
     * Affects only the logging step of FSVA_CheckUserCert, starting with the next call.
     */
    public void setSaveLog(boolean b) {
        isSaveLog = b;
    }
    /**
     * Sets both flags to b, so the GTESTCA exemption (the other key sets checked with 3, GTESTCA
     * ones with 1) exists only in the initial state, before this is first called.
     */
    public void setCheckCRL(boolean b) {
        isCheckCRL = b;
        isCheckCRL_GTestCA = b;
    }
}
