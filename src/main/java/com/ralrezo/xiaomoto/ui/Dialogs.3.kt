/*
 * Shows a dialog where the user enters a place and an optional city, then looks it up off the main
 * thread. QueryCleaner parses the input, AmapClient.search is called with a type filter from
 * AmapRequest, geocode hits may be added in front, and PlaceRanker orders everything. The worker
 * thread and the UI share the busy, message and results state, and the worker only writes them
 * through posts to the main looper. Tapping a row turns the place into an EnforcementPoint for
 * onPick.
 */
package com.ralrezo.xiaomoto.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.core.AmapRequest
import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.PlaceRanker
import com.ralrezo.xiaomoto.core.QueryCleaner
import com.ralrezo.xiaomoto.core.RankedPlace
import com.ralrezo.xiaomoto.net.AmapClient

// Searches AMap places on a background thread and lists the ranked results.
@Composable
fun SearchDialog(seed: String, onDismiss: () -> Unit, onPick: (EnforcementPoint) -> Unit) {
    val app = XiaoMotoApp.instance
    var keywords by remember { mutableStateOf(seed) }
    var city by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<RankedPlace>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The lambda is remembered once per app, but keywords and city are delegated state, so each
    // call reads the current text rather than the values from the first composition.
    val search = remember(app) {
        {
            // Parsing happens on the calling thread before the worker starts, and busy is set here
            // so the progress bar appears at once.
            val query = QueryCleaner.parse(keywords)
            busy = true
            message = null
            Thread {
                try {
                    val key = app.settings.effectiveAmapKey()
                    var found = AmapClient.search(
                        key,
                        query.keywords,
                        city,
                        AmapRequest.types(query)
                    )
                    // Geocode hits go before the search hits. If geocoding throws, the search list
                    // alone is kept, so a geocode failure never aborts the search.
                    if (QueryCleaner.needsRoadGeocode(query)) {
                        found = try {
                            AmapClient.geocode(key, QueryCleaner.locatePlan(query).geocodeAddress) + found
                        } catch (ignored: Throwable) {
                            found
                        }
                    }
                    // A blank or whitespace-only city is passed to the ranker as null instead of
                    // an empty string.
                    val ranked = PlaceRanker.rank(found, query, city.ifBlank { null })
                    // Compose state is written only inside this main-looper post, never from the
                    // worker thread directly.
                    Handler(Looper.getMainLooper()).post {
                        results = ranked
                        busy = false
                        if (ranked.isEmpty()) {
                            message = "没有结果"
                        } else if (ranked.first().score < 20) {
                            message = "匹配分偏低，请核对公路编号。"
                        }
                    }
                } catch (error: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        busy = false
                        message = error.message
                    }
                }
            }.start()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = search) { Text("搜索") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("高德地点") },
        text = {
            Column {
                OutlinedTextField(
                    value = keywords,
                    onValueChange = { keywords = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("地点") }
                )
                OutlinedTextField(
                    value = city,
                    onValueChange = { city = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("城市") }
                )
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                message?.let { Text(it) }
                LazyColumn(modifier = Modifier.height(240.dp)) {
                    // Rows are keyed by place.id, so each keeps its identity when a new result
                    // list arrives.
                    items(results, key = { it.place.id }) { ranked ->
                        val place = ranked.place
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The second argument joins the address, city name, place name
                                    // and the word AMap with spaces. The dialog is not closed
                                    // here; the field just takes the picked name.
                                    onPick(
                                        EnforcementPoint(
                                            place.name,
                                            "${place.address} ${place.cityName} ${place.name} AMap",
                                            place.displayAddress,
                                            place.lat,
                                            place.lng
                                        )
                                    )
                                    keywords = place.name
                                }
                                .padding(9.dp)
                        ) {
                            Text(place.displayAddress)
                            Text("${ranked.score}分 ${ranked.provider}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    )
}
