// Stand-in for the host framework's monitoring interface: the events that the library reports.
package com.bytedance.ttgame.main.internal.sdkmonitor

import org.json.JSONObject

interface ISdkMonitorLogService {

    fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?)
}
