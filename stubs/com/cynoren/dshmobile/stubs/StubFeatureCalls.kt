/*
 * Stand-in code, NOT part of the app: the harness's automation and plugin calls that HostExtras
 * lacks, over HostExtras' own automations and bundles. Creating an automation by saving one the
 * host does not know yet, cron schedules ({"kind":"cron","expression","zone"}), running an
 * automation now (a loop naming it: delivered at once and recorded), and installing a plugin from
 * the stand-in's registry with its log on `$events` (plugins/installLog), cancelling an install and
 * asking how one ended.
 */
package com.cynoren.dshmobile.stubs

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** When a 5-field cron [schedule] is next due after [now], in its zone; fields are lists of `*`, values, ranges and steps. */
fun nextCron(schedule: JsonObject, now: Long = System.currentTimeMillis()): Long {
    val expression = schedule.str("expression").orEmpty()
    val fields = expression.trim().uppercase().split(Regex("\\s+"))
    val names = listOf(emptyList(), emptyList(), emptyList(), MONTHS, WEEKDAYS)
    val bounds = listOf(0..59, 0..23, 1..31, 1..12, 0..7)
    val sets = runCatching {
        fields.takeIf { it.size == 5 }!!.mapIndexed { i, field ->
            field.split(',').flatMap { part ->
                val step = part.substringAfter('/', "1").toInt().also { require(it > 0) }
                val base = part.substringBefore('/')
                fun value(token: String) = token.toIntOrNull() ?: (names[i].indexOf(token).takeIf { it >= 0 }!! + if (i == 3) 1 else 0)
                val range = if (base == "*") bounds[i] else base.split('-').map(::value).let { it.first()..it.last() }
                require(range.first in bounds[i] && range.last in bounds[i] && range.first <= range.last)
                range.step(step).toList()
            }.map { if (i == 4) it % 7 else it }.toSet()
        }
    }.getOrElse { throw RpcFailure(ARGUMENTS_INVALID, "invalid cron expression \"$expression\"") }
    val zone = runCatching { ZoneId.of(schedule.str("zone") ?: "UTC") }.getOrElse { throw RpcFailure(ARGUMENTS_INVALID, "unknown zone") }
    var t = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zone).truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)
    // The search stops after 366 days of minutes, so a schedule due only on 29 February can be
    // reported never due when no leap day falls in that span; cron would still run it on the next
    // leap day.
    repeat(366 * 24 * 60) {
        // Day of month and day of week must both match here. Standard cron runs a job when either
        // one matches if both fields are restricted, for example "0 9 1 * MON" runs on the 1st and
        // on every Monday.
        if (t.minute in sets[0] && t.hour in sets[1] && t.dayOfMonth in sets[2] && t.monthValue in sets[3] && t.dayOfWeek.value % 7 in sets[4]) return t.toInstant().toEpochMilli()
        t = t.plusMinutes(1)
    }
    throw RpcFailure(ARGUMENTS_INVALID, "\"$expression\" is never due")
}

private val MONTHS = listOf("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")
private val WEEKDAYS = listOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")

class StubFeatureCalls(private val state: HarnessState) {
    private val extras get() = state.extras
    /** Finished installs by request id. */
    private val installs = ConcurrentHashMap<String, JsonObject>()

    val methods: Map<String, (JsonObject) -> JsonElement> = mapOf(
        "automation/run" to { p ->
            val r = p.request()
            val s = state.session(r.need("sessionId"))
            val id = r.need("taskId")
            if (state.locked { id in extras.automations }) {
                extras.methods.getValue("automation/run")(p)
            } else {
                val schedule = r["recurrence"] as? JsonObject ?: throw RpcFailure(ARGUMENTS_INVALID, "\"recurrence\" is required")
                val a = StubAutomation(id, s.id, r.need("title"), r.need("prompt"), schedule).apply { status = r.need("status") }
                state.locked { extras.automations[id] = a }
                state.emit("schedule/changed")
                obj()
            }
        },
        "automation/runLoops" to { p ->
            val r = p.request()
            val named = state.locked { r.list("loops").mapNotNull { extras.automations[(it as? JsonObject)?.str("id")] }.filter { it.sessionId == r.str("sessionId") } }
            if (named.isEmpty()) extras.methods.getValue("automation/runLoops")(p) else obj().also { named.forEach(::deliverNow) }
        },
        "plugins/install" to ::install,
        "plugins/cancelInstall" to { p ->
            // An install runs within its call here, so by the time another call arrives it has ended.
            obj("status" to if (installs.containsKey(p.request().need("requestId"))) "finished" else "not-found")
        },
        "plugins/operation" to { p ->
            val id = p.request().need("requestId")
            installs[id] ?: throw RpcFailure("plugins/operation-not-found", "no operation $id")
        },
    )

    /** Sends [a]'s prompt to its session now and records the delivery, as its schedule would. */
    private fun deliverNow(a: StubAutomation) {
        val s = state.locked { state.sessions[a.sessionId] } ?: return
        val messageId = state.newId("delivery")
        val at = Instant.now().toString()
        state.agent.prompt(s, messageId, "queue", listOf(obj("type" to "text", "text" to a.prompt)))
        state.locked { a.deliveries += obj("scheduledAt" to at, "deliveredAt" to Instant.now().toString(), "messageId" to messageId, "prompt" to a.prompt) }
        state.emit("schedule/changed")
    }

    /** Installs "name[@version]" from the stand-in's registry as a removable bundle, telling its log as it goes. */
    private fun install(payload: JsonObject): JsonElement {
        val r = payload.request()
        val id = r.need("requestId")
        val spec = r.need("spec")
        val log = StringBuilder()
        fun say(text: String) {
            log.append(text).append('\n')
            state.emit("plugins/installLog", obj("requestId" to id, "jobId" to "install-$id", "text" to "$text\n", "stream" to "stdout"))
        }
        fun failed(code: String, diagnostic: String) = obj("application" to "failed", "error" to obj("code" to code, "diagnostic" to diagnostic))
        val name = spec.substringBefore('@').trim()
        say("resolving $spec from ${r.str("registry") ?: "stub-registry"}")
        val found = extras.registry[name]
        val result = when {
            found == null -> failed("plugins/package-not-found", "$name is not in stub-registry")
            spec.contains('@') && spec.substringAfter('@') != found.first -> failed("plugins/version-unavailable", "stub-registry has $name@${found.first}")
            else -> {
                val (version, description, modules) = found
                say("added $name@$version (${modules.joinToString()})")
                state.locked {
                    r.str("replaces")?.let { extras.bundles.remove(it) }
                    extras.bundles[name] = StubBundle(name, version, description, modules, removable = true).apply { enabled = r.bool("enabled") ?: true }
                }
                obj("application" to "applied", "version" to version, "packageResult" to obj("output" to log.toString()))
            }
        }
        installs[id] = result
        return result
    }
}
