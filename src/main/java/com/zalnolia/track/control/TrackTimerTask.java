/*
 * Runs on the Timer's thread and only asks TrackService, through an intent with action
 * sendTrackInfo, to send; the sending itself happens in the service.
 */
package com.zalnolia.track.control;

import android.content.Context;
import android.content.Intent;

import java.util.TimerTask;

/**
 * 定时任务，每次运行时请求TrackService发送统计数据。<br>
 */
public class TrackTimerTask extends TimerTask {
	private final Context context;

	public TrackTimerTask(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		Intent intent = new Intent(context, TrackService.class);
		intent.setAction("sendTrackInfo");
		context.startService(intent);
	}
}
