package com.zalnolia.track.control;

/**
 * 发送统计数据的接口，App可以在Control.SEND_REPORT中设置自己的实现。<br>
 */
public interface SendReport {
	/**
	 * @param track
	 *            JSON report
	 * @param seedUrl
	 *            random value from 1 to 10000
	 * @param tries
	 *            tries made before this one
	 * @param apiKey
	 *            api key given to startSession
	 */
	void sendTrack(String track, int seedUrl, int tries, String apiKey);
}
