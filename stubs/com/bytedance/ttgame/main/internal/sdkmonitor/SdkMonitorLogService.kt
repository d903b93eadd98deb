// Stand-in for the monitoring server: logs each event's name and JSON with android.util.Log.
package com.bytedance.ttgame.main.internal.sdkmonitor

import android.util.Log

import org.json.JSONObject

class SdkMonitorLogService : ISdkMonitorLogService {

    override fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
        Log.i(TAG, "$serviceName $category $metric $extra")
    }

    companion object {
        const val TAG = "SdkMonitor"
    }
}
