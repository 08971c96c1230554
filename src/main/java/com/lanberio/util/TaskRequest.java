package com.lanberio.util;

import android.os.AsyncTask;

public class TaskRequest implements RODataRequest
{
	private AsyncTask task;

	public TaskRequest(AsyncTask request)
	{
		this.task = request;
	}
}
