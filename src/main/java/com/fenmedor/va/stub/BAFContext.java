package com.fenmedor.va.stub;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One peer of a BAFServer: its URL and its ranking, the count of its recent failures. A failure
 * decreases its standing (raises the count); a skipped turn increases it again.
 */
public class BAFContext {
	private URL url;
	private int ranking = 0;

	public BAFContext(String sURL) throws MalformedURLException {
		url = new URL(sURL);
	}

	public URL getURL() {
		return url;
	}

	public String getStringURL() {
		return url.toString();
	}

	public int getRanking() {
		return ranking;
	}

	public void setRanking(int ranking) {
		this.ranking = ranking;
	}

	public void decreaseRanking() {
		ranking++;
	}

	public void decreaseRanking(int penalty) {
		ranking += penalty;
	}

	public void increaseRanking() {
		ranking--;
	}
}
