/*
 * Keeps an in-memory, synchronized set of revoked certificate serial numbers for one CRL,
 * refreshed by a background loop in run(). On the first pass the loop builds the CRL file path and
 * loads whatever CRL is already on disk. After that each cycle downloads a fresh CRL through
 * fetchCRL, rebuilds the set through rebuildCRLSet, and sleeps until the time computed by
 * refreshUpdateSchedule and getSleepTime. Failures back off by doubling waitTime up to one day
 * (86400000 ms). The issuer's DN, read once from the CERT table, supplies the O and CN values the
 * download needs.
 */
package com.fenmedor.va.fedi;

import com.fenmedor.crypto.FSCryptException;
import com.fenmedor.jpki.util.PEMReader;
import com.fenmedor.pyramid.Global;
import com.fenmedor.servlet.util.CRLEntry;
import com.fenmedor.servlet.util.CrlSet;
import com.fenmedor.util.db.DatabaseManager;
import com.fenmedor.util.io.FileUtils;
import com.fenmedor.va.VAServletObjectContext;
import com.fenmedor.va.stub.ErrorCode;
import com.fenmedor.va.util.CertSet;

import eoi.common.RevokeCert;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class FEDICrlSet extends CrlSet {
	private static Logger logger = Logger.getLogger(FEDICrlSet.class);
	/**
	 * Subject DN of the CRL issuer, cached by getIssuer; issuerO and issuerCN are its O= and CN=
	 * values.
	 */
	private String issuer;
	private String issuerO;
	private String issuerCN;
	@Override
	public void run(){ 
		Thread thisThread = Thread.currentThread();
		// The loop runs only while blinker still refers to this thread, so reassigning blinker
		// ends it after the current sleep.
		blinker = thisThread;
		while( blinker == thisThread ) {
			Date		now = new Date();
			isUpdated = false;
			try{
				// A null crlSet marks the first pass; the path becomes realPath(path)/name_id.crl,
				// e.g. name "X" and id 3 give ".../X_3.crl".
				if(crlSet == null ){ 
					crlSet = Collections.synchronizedMap(new HashMap() );
					if(url != null && url.length() > 0	){
						
						filenameCRL = (new StringBuffer())
								.append(Global.getContext().getRealPath(path))
								.append(File.separator)
								.append(name)
								.append("_")
								.append(id)
								.append(".crl").toString();
						dateNextUpdate = new Date(); 
						isUpdated = rebuildCRLSet();
						
						//To wait rebuild crlset
						Thread.sleep(1000);
					}
				}
				
				//fetch CRL 
				try {
					// dateNextUpdate records the last successful download and is the base of the
					// 20-minute fallback in refreshUpdateSchedule.
					fetchCRL( url );
					dateNextUpdate = new Date();
				} catch (FSCryptException e) {
					logger.error( (new StringBuffer())
							.append("Failed to download CRL. CRLNAME: ")
							.append( name).toString(),e );
					// Backoff, e.g. 30000 becomes 60000 and then 120000, capped at 86400000;
					// continue retries the download without rebuilding.
					int doubleWaitTime = waitTime*2;
						if(doubleWaitTime < 86400000){
							waitTime=doubleWaitTime;
						} else {
							waitTime=86400000;
						}			
						Thread.sleep(waitTime);
						continue;
				}
				// Rereads the CRL file; only a verified CRL leads to scheduling the next update,
				// otherwise the loop backs off.
				isUpdated = rebuildCRLSet();
				if( isUpdated ){
					logger.info((new StringBuffer())
							.append(name)
							.append(" CRL is updated. TIME: ")
							.append(now)
							.append(" SIZE: ")
							.append(crlSet.size())
								.toString()	);
					// getSleepTime also resets waitTime to 30000 when the next update lies in the
					// future, so later failures restart the backoff from there.
					refreshUpdateSchedule();
					long sleep =getSleepTime();
						Thread.sleep(sleep);
				} else { //NOTOK
					int doubleWaitTime = waitTime*2;
					if(doubleWaitTime < 86400000){
						waitTime=doubleWaitTime;
					} else {
						waitTime=86400000;
					}			
					Thread.sleep(waitTime);
				}
			} catch (InterruptedException e){
				logger.debug((new StringBuffer()).
						append("Thread is interrupted. CRLNAME: ").
						append(name).toString());
				return;
			} 
		}
	}
	
	/**
	 * Reads filenameCRL, checks its signature against the issuer certificate named by name minus
	 * its last four characters, then adds each revoked serial (hex string bytes) to crlSet with an
	 * empty value. Returns true only when verification succeeds; an empty filename, an unverified
	 * CRL or any exception gives false. Entries are only added here, never removed.
	 */
	public boolean rebuildCRLSet(){ 
		boolean rtn = false;
			
		try {
			if("".equals(filenameCRL)){
				return rtn;
			}
			byte[] byteCRL = FileUtils.readFileToByteArray(filenameCRL);
			RevokeCert revokecert	= new RevokeCert(byteCRL);
			//Using CertID to find crl's issuer in CERT table. 
			CertSet certset = ((VAServletObjectContext)Global.getContext()).certmngr.getCertByName(name.substring(0, name.length()-4));

			//Get certpem
			PEMReader reader = new PEMReader(certset.getCertPEM());
			if ( revokecert.verify( reader.getEncoded()	)){
				while( revokecert.nextRowHex() ){
					String serial =  revokecert.getCSN();
			        CRLEntry crlentry = new CRLEntry(serial.getBytes());
					crlSet.put( crlentry,"" );
				}
				rtn = true;
			}
		}catch (Exception e) {
			logger.error((new StringBuffer())
					.append( name )
					.append(" CRL file parsing error. ").toString(),e);
			return false;

		}    
		return rtn;
	}

	/**
	 * With updateTime and updateFreq set, the next update is updateFreq days from now at
	 * updateTime's hour, minute and second, e.g. day 5 10:00 with updateFreq 1 and updateTime
	 * 03:30:00 gives day 6 03:30:00. Otherwise it is dateNextUpdate plus 20 minutes.
	 */
	private void refreshUpdateSchedule(){
		Date		now		= new Date();
		
		Calendar nextTime = Calendar.getInstance();
		
		//If updateTime is null or updateFreg is 0 set the next update time after 20min. 
		if(updateTime != null && updateFreq!= 0 ){
				nextTime.setTime(now);
				Calendar updateTimeCalendar = Calendar.getInstance();
				updateTimeCalendar.setTime(updateTime);
				nextTime.add(Calendar.DAY_OF_MONTH, updateFreq);
				nextTime.set(Calendar.HOUR_OF_DAY, updateTimeCalendar.get(Calendar.HOUR_OF_DAY));
				nextTime.set(Calendar.MINUTE, updateTimeCalendar.get(Calendar.MINUTE));
				nextTime.set(Calendar.SECOND, updateTimeCalendar.get(Calendar.SECOND));
				nextUpdateTime = nextTime.getTime();
		} else {
			//If updatetime is missing set the next update time after 20min. 
			nextUpdateTime = new Date(dateNextUpdate.getTime()+(1000*20*60));
		}
	}
	
	/**
	 * Returns milliseconds until nextUpdateTime. A null time calls release() and returns 5000. A
	 * time already passed falls back to the doubled waitTime.
	 */
	private long getSleepTime(){
		long rtn=0;
		Date now = new Date(); 
		if (nextUpdateTime != null )
		{
			logger.info((new StringBuffer())
					.append(name).append(" thread will sleep util ")
					.append(nextUpdateTime).append(".")
						.toString());			
			rtn = nextUpdateTime.getTime() - now.getTime();	
		} else {
			logger.error((new StringBuffer())
					.append(name)
					.append(" CRL has no update time." +
					" Thread will be stopped after 5 seconds.")
						.toString());
			release();
			rtn=5000;			
		}
		if(rtn < 0){
			int doubleWaitTime = waitTime*2;
			if(doubleWaitTime < 86400000){
				waitTime=doubleWaitTime;
			} else {
				waitTime=86400000;
			}
			rtn = waitTime;
			logger.debug((new StringBuffer())
					.append("the updatetime is earlier then now. we will update in ")
					.append(waitTime/60000)
					.append(" min. nextUpdateTime: ")
					.append( nextUpdateTime)
					.toString() );
		} else {
			waitTime = 30000;
		}
		return rtn;		
	}	

  
	/**
	 * Checks the downloaded CRL against the same issuer certificate rebuildCRLSet uses; any
	 * exception is logged and counts as refusal.
	 */
	@Override
	protected boolean verifyCRL( byte[] crldata ) {
		try {
			CertSet certset = ((VAServletObjectContext)Global.getContext()).certmngr.getCertByName(name.substring(0, name.length()-4));
			return new RevokeCert(crldata).verify( new PEMReader(certset.getCertPEM()).getEncoded() );
		} catch (Exception e) {
			logger.warn((new StringBuffer())
					.append( name )
					.append(" CRL refused. ").toString(), e);
			return false;
		}
	}

	/**
	 * Adds each revoked serial to the given map and returns a synchronized wrapper of that same
	 * map.
	 */
	@Override
	protected Map revoked( byte[] crldata, Map set ) throws Exception {
		RevokeCert revokecert = new RevokeCert(crldata);
		while( revokecert.nextRowHex() ){
			set.put( new CRLEntry(revokecert.getCSN().getBytes()), "" );
		}
		return Collections.synchronizedMap(set);
	}

	/**
	 * Runs the query only while issuer is unset; if several rows match, the last one wins. The DN
	 * is split on commas, e.g. "CN=Foo, O=Bar" gives issuerCN "Foo" and issuerO "Bar"; "OU="
	 * tokens don't match "O=".
	 */
	public void getIssuer() throws Exception {
		if(issuer!=null)
			return;
		Statement stmt = DatabaseManager.getStatement();
		try {
			ResultSet rs = stmt.executeQuery( (new StringBuffer())
					.append("select CERT from CERT where CERTNAME='")
					.append(name.substring(0, name.length()-4))
					.append("'").toString());
			while (rs.next()) {
				// Read values using column name
				String strcert = rs.getString("CERT");	
				FSParseFEDICert fspc =  new FSParseFEDICert(strcert);
				this.issuer = fspc.subject;	
			}
			rs.close();
		} finally {
			stmt.close();
		}
		
		StringTokenizer tokenizer = new StringTokenizer(issuer, ",");
		while(tokenizer.hasMoreTokens()){
			String token = tokenizer.nextToken().trim();
			if (token.startsWith("O=")){
				issuerO = token.substring(token.indexOf("O=")+2);
			} else if (token.startsWith("CN=")){
				issuerCN = token.substring(token.indexOf("CN=")+3);
			}
		}
	}
	
	/**
	 * Any failure to find the issuer is rethrown as FSCryptException with
	 * SERVER_RTN_CRL_DOWN_FAIL, which run() treats as a failed download.
	 */
	@Override
	protected void fetchCRL( String crlURL ) throws FSCryptException {
		try{
			getIssuer();
		}catch(Exception e){
			logger.warn((new StringBuffer())
					.append("Fail to fetch CRL. CRLNAME: ")
					.append( name)
					.toString(), e);
			throw new FSCryptException(
					ErrorCode.SERVER_RTN_CRL_DOWN_FAIL, 
					(new StringBuffer())
						.append("Fail to fetch CRL. can't find issuer ")
						.append( crlURL )
						.toString());
		}
		
		RevokeCert revokecert = new RevokeCert();
		// A null result means the download failed; otherwise the PEM text is converted to DER and
		// handed to storeCRL.
		String temp = revokecert.getCRL(crlURL, issuerO, issuerCN);
		if( temp != null ){
			byte [] dercrl = transCRLFromPEMToDer(temp.getBytes());
			logger.info((new StringBuffer())
					.append(name)
					.append(" CRL Verify Success.")
					.toString());
			storeCRL(crlURL, dercrl );
			} else {
				revokecert.getErrorMsg();
				logger.warn((new StringBuffer())
						.append("Fail to fetch CRL. CRLNAME: ")
						.append( name)
						.append(", reason: ")
						.append( revokecert.getErrorMsg())
							.toString() );
				throw new FSCryptException(
						ErrorCode.SERVER_RTN_CRL_DOWN_FAIL, 
						(new StringBuffer())
							.append("Fail to fetch CRL. ")
							.append( crlURL )
							.toString());				
			}
	}
}
