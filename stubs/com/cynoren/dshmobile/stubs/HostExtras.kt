/*
 * Stand-in for the rest of the harness's host, NOT part of the app: its catalogues (models, skills,
 * agent presets, permission presets, subagents), message feedback, plugins, automations (with a
 * scheduler that really delivers their prompts), reasoning translation and opening a path on the
 * host (a stand-in for its desktop: the path is noted as opened). All in memory; the catalogues
 * start with a few entries and change only through the calls.
 */
package com.cynoren.dshmobile.stubs

import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class StubAutomation(val id: String, val sessionId: String, var title: String, var prompt: String, var schedule: JsonObject) {
    var status = "active"
    var model = ""
    var nextAt: Long = firstDue(schedule)
    /** DeliveryRecord objects, oldest first. */
    val deliveries = ArrayList<JsonObject>()

    fun view() = obj("id" to id, "sessionId" to sessionId, "title" to title, "status" to status, "prompt" to prompt, "schedule" to schedule, "model" to model)

    companion object {
        /** When a schedule ({"kind":"every","everySeconds"} | {"kind":"after","afterSeconds"} | {"kind":"at","scheduledAt"}) is first due. */
        fun firstDue(schedule: JsonObject, now: Long = System.currentTimeMillis()): Long = when (schedule.str("kind")) {
            "every" -> now + 1000L * (schedule.int("everySeconds") ?: throw RpcFailure(ARGUMENTS_INVALID, "everySeconds is required")).coerceAtLeast(1)
            "after" -> now + 1000L * (schedule.int("afterSeconds") ?: throw RpcFailure(ARGUMENTS_INVALID, "afterSeconds is required")).coerceAtLeast(0)
            "at" -> runCatching { Instant.parse(schedule.need("scheduledAt")).toEpochMilli() }.getOrElse { throw RpcFailure(ARGUMENTS_INVALID, "scheduledAt is not an instant") }
            "cron" -> nextCron(schedule, now)
            else -> throw RpcFailure(ARGUMENTS_INVALID, "unknown schedule kind ${schedule.str("kind")}")
        }
    }
}

class StubBundle(val name: String, var version: String, val description: String, val modules: List<String>, val removable: Boolean) {
    var enabled = true
    val disabledModules = HashSet<String>()
}

class HostExtras(private val state: HarnessState) {
    /** The plugin registry's packages: name -> (version, description, modules). */
    val registry = linkedMapOf(
        "git-tools" to Triple("1.2.0", "Git status and diff for the agent", listOf("git-status", "git-diff")),
        "formatter" to Triple("0.4.1", "Formats files after the agent edits them", listOf("format")),
        "notes" to Triple("2.0.0", "Keeps notes per session", listOf("notes")),
    )
    val bundles = linkedMapOf(
        "shell" to StubBundle("shell", "1.0.0", "The shell tool", listOf("shell"), removable = false),
        "git-tools" to StubBundle("git-tools", "1.2.0", "Git status and diff for the agent", listOf("git-status", "git-diff"), removable = true),
    )
    private val presets = linkedMapOf(
        "default" to obj("id" to "default", "name" to "Default", "description" to "Answers and runs tools", "trust" to "system"),
        "reviewer" to obj("id" to "reviewer", "name" to "Reviewer", "description" to "Reads, never writes", "trust" to "system"),
        "cordis" to obj("id" to "cordis", "name" to "Plugin creator", "description" to "Writes plugins for this harness", "trust" to "system"),
    )
    private val permissionOptions = listOf(
        obj("value" to "ask", "name" to "Ask", "description" to "Ask before running tools"),
        obj("value" to "workspace-write", "name" to "Workspace write", "description" to "Edit files in the workspace without asking"),
        obj("value" to "danger-full-access", "name" to "Full access", "description" to "Run anything without asking"),
    )
    val automations = LinkedHashMap<String, StubAutomation>()
    /** The paths opened on the host's desktop (session/openWorkspacePath), oldest first. */
    val opened = ArrayList<String>()
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-automations").apply { isDaemon = true } }

    init {
        scheduler.scheduleWithFixedDelay({ runCatching { deliverDue() } }, 1, 1, TimeUnit.SECONDS)
    }

    fun close() {
        scheduler.shutdownNow()
    }

    val methods: Map<String, (JsonObject) -> JsonElement> = mapOf(
        // Catalogues
        "model/catalog" to { p ->
            state.session(p.request().need("sessionId"))
            obj(
                "default" to obj("provider" to "stub", "model" to "echo", "reasoningEffort" to "low"),
                "routableProviders" to listOf("stub"),
                "groups" to listOf(
                    obj(
                        "id" to "stub", "name" to "Stand-in",
                        "models" to listOf(
                            obj("id" to "echo", "name" to "Echo", "description" to "Answers from the prompt", "reasoning" to obj("efforts" to MODELS.getValue("echo").map { obj("id" to it, "name" to it.replaceFirstChar(Char::uppercase)) })),
                            obj("id" to "echo-fast", "name" to "Echo fast", "description" to "Answers from the prompt, without reasoning"),
                        ),
                    ),
                ),
                "failures" to JsonArray(emptyList()),
            )
        },
        "model/select" to { p ->
            val r = p.request()
            val s = state.session(r.need("sessionId"))
            val selection = r.objOrNull("selection") ?: throw RpcFailure(ARGUMENTS_INVALID, "\"selection\" is required")
            val efforts = MODELS[selection.str("model")]?.takeIf { selection.str("provider") == "stub" }
                ?: throw RpcFailure("model/not-found", "no model ${selection.str("provider")}/${selection.str("model")}")
            selection.str("reasoningEffort")?.let { if (it !in efforts) throw RpcFailure("model/effort-unavailable", "${selection.str("model")} has no effort $it") }
            state.locked {
                val previous = (s.projections["modelSelection"] as? JsonObject)?.get("next")
                state.setProjection(s, "modelSelection", obj("lastUsed" to previous, "next" to selection))
            }
            obj()
        },
        "skill/list" to { p ->
            state.session(p.request().need("sessionId"))
            obj("skills" to SKILLS.map { (name, description) -> obj("name" to name, "description" to description, "modelInvocable" to false) })
        },
        "subagent/list" to { p ->
            val parent = state.session(p.request().need("parentSessionId"))
            state.locked { obj("entries" to childrenOf(parent), "parentAvailable" to true) }
        },
        "agentPreset/list" to { _ -> state.locked { obj("presets" to presets.values.toList(), "modeSelectionEnabled" to true) } },
        "agentPreset/select" to { p ->
            val r = p.request()
            val s = state.session(r.need("sessionId"))
            val preset = r.need("agentPreset")
            state.locked {
                if (preset !in presets) throw RpcFailure("agentPreset/not-found", "no preset $preset")
                s.agentPreset = preset
                state.setProjection(s, "agentPreset", JsonPrimitive(preset))
            }
            obj("agentPreset" to preset)
        },
        "permission/catalog" to { _ -> obj("options" to permissionOptions) },
        // Feedback
        "messageFeedback/list" to { p -> feedbackList(state.session(p.request().need("sessionId"))) },
        "messageFeedback/put" to ::feedbackPut,
        "messageFeedback/delete" to ::feedbackDelete,
        // Plugins
        "plugins/bundles" to { _ -> state.locked { JsonArray(bundles.values.map(::bundleView) + registry.keys.filter { it !in bundles }.map(::missingView)) } },
        "plugins/list" to { _ ->
            state.locked {
                JsonArray(
                    bundles.values.flatMap { b ->
                        b.modules.map { m ->
                            obj("entryId" to "${b.name}/$m", "moduleName" to m, "enabled" to (b.enabled && m !in b.disabledModules), "readOnlyReason" to if (!b.removable) "built in" else null)
                        }
                    },
                )
            }
        },
        "plugins/registries" to { _ -> obj("registry" to "stub-registry", "fallbackRegistries" to JsonArray(emptyList()), "resolved" to "stub-registry") },
        "plugins/setBundleEnabled" to { p ->
            val r = p.request()
            state.locked {
                val b = bundles[r.need("name")] ?: throw RpcFailure("plugins/not-found", "no bundle ${r.str("name")}")
                b.enabled = r.bool("enabled") ?: throw RpcFailure(ARGUMENTS_INVALID, "\"enabled\" is required")
                obj("application" to "applied", "version" to b.version)
            }
        },
        "plugins/setEnabled" to { p ->
            val r = p.request()
            val entryId = r.need("entryId")
            state.locked {
                val b = bundles[entryId.substringBefore('/')]?.takeIf { entryId.substringAfter('/') in it.modules }
                    ?: throw RpcFailure("plugins/not-found", "no plugin $entryId")
                if (!b.removable) throw RpcFailure("plugins/read-only", "$entryId is built in")
                val module = entryId.substringAfter('/')
                if (r.bool("enabled") ?: throw RpcFailure(ARGUMENTS_INVALID, "\"enabled\" is required")) b.disabledModules.remove(module) else b.disabledModules.add(module)
                obj("application" to "applied", "version" to b.version)
            }
        },
        "plugins/inspect" to { p -> inspect(p.request().need("spec")) },
        "plugins/removeBundle" to { p ->
            val name = p.request().need("name")
            state.locked {
                val b = bundles[name] ?: throw RpcFailure("plugins/not-found", "no bundle $name")
                if (!b.removable) throw RpcFailure("plugins/read-only", "$name is built in")
                bundles.remove(name)
                obj("application" to "removed", "version" to b.version)
            }
        },
        "plugins/operation" to { p -> throw RpcFailure("plugins/operation-not-found", "no operation ${p.request().str("requestId")}") },
        // Automations
        "automation/list" to { _ -> state.locked { JsonArray(automations.values.map(StubAutomation::view)) } },
        "automation/history" to ::history,
        "automation/edit" to { p ->
            val r = p.request()
            mutate(p.need("sessionId"), r.need("id")) { a ->
                r.str("title")?.let { a.title = it }
                r.str("prompt")?.let { a.prompt = it }
                if (r.bool("scheduleProvided") == true) {
                    a.schedule = obj("kind" to "every", "everySeconds" to (r.int("schedule") ?: throw RpcFailure(ARGUMENTS_INVALID, "schedule is required")))
                    a.nextAt = StubAutomation.firstDue(a.schedule)
                }
            }
        },
        "automation/status" to { p ->
            val r = p.request()
            mutate(r.need("sessionId"), r.need("taskId")) { a -> a.status = statusOf(r) }
        },
        "automation/run" to { p ->
            val r = p.request()
            mutate(r.need("sessionId"), r.need("taskId")) { a ->
                a.status = statusOf(r)
                a.title = r.need("title")
                a.prompt = r.need("prompt")
                (r["recurrence"] as? JsonObject)?.let {
                    a.nextAt = StubAutomation.firstDue(it)
                    a.schedule = it
                }
            }
        },
        "automation/modelAuto" to { p ->
            val r = p.request()
            mutate(r.need("sessionId"), r.need("taskId")) { a -> a.model = "" }
        },
        "automation/delete" to { p ->
            val r = p.request()
            state.locked {
                val a = automations[r.need("taskId")]?.takeIf { it.sessionId == r.need("sessionId") }
                    ?: throw RpcFailure("automation/not-found", "no such automation")
                automations.remove(a.id)
            }
            state.emit("schedule/changed")
            obj("deleted" to true)
        },
        "automation/runLoops" to { p ->
            val r = p.request()
            val s = state.session(r.need("sessionId"))
            val loops = r.list("loops").filterIsInstance<JsonObject>()
            loops.forEach { addAutomation(s, it.str("prompt") ?: throw RpcFailure(ARGUMENTS_INVALID, "a loop without prompt"), it) }
            obj()
        },
        // Reasoning translation
        "cotTranslation/limits" to { _ ->
            obj("maxTextChars" to MAX_TRANSLATION, "preferences" to obj("targetLanguage" to "auto", "provider" to "stub"), "availableProviders" to listOf("stub"))
        },
        "cotTranslation/translate" to { p ->
            val r = p.request()
            state.session(r.need("sessionId"))
            val text = r.need("text")
            if (text.length > MAX_TRANSLATION) throw RpcFailure("cotTranslation/too-long", "more than $MAX_TRANSLATION characters")
            if (r.str("provider") != "stub") throw RpcFailure("cotTranslation/provider-unavailable", "no provider ${r.str("provider")}")
            // No translator runs here: the text comes back marked with the language asked for.
            JsonPrimitive("[${r.need("targetLanguage")}] $text")
        },
        // Host
        "session/openWorkspacePath" to { p ->
            val r = p.request()
            val s = state.session(r.need("sessionId"))
            val file = java.io.File(r.need("path")).let { if (it.isAbsolute) it else java.io.File(s.cwd, it.path) }
            if (!file.exists()) throw RpcFailure("workspaceFiles/not-found", "${file.path} does not exist")
            // No desktop here to open it on: the stand-in for one notes the path.
            state.locked { opened += file.path }
            obj("opened" to true)
        },
        "terminal/write" to { p -> throw RpcFailure("terminal/not-found", "no terminal ${p.request().str("terminalId")}") },
        "terminal/resize" to { p -> throw RpcFailure("terminal/not-found", "no terminal ${p.request().str("terminalId")}") },
    )

    /** A session's permission select: the catalogue's presets and the one in force. */
    fun permissionsOf(current: String) = obj("options" to permissionOptions, "currentValue" to current)

    /** The child sessions of [parent] as subagent entries. Call with the state's lock held. */
    fun childrenOf(parent: StubSession): List<JsonObject> = state.sessions.values.filter { it.parentSessionId == parent.id }.map {
        obj("kind" to "child-continuable", "childSessionId" to it.id, "label" to it.title, "running" to it.running)
    }

    private fun statusOf(r: JsonObject): String =
        r.need("status").also { if (it != "active" && it != "inactive") throw RpcFailure(ARGUMENTS_INVALID, "status is active or inactive") }

    // ── Feedback ────────────────────────────────────────────────────────────

    private fun feedbackList(s: StubSession): JsonObject =
        state.locked { obj("ok" to true, "value" to obj("items" to s.feedback.values.toList())) }

    private fun feedbackPut(payload: JsonObject): JsonElement {
        val r = payload.request()
        val s = state.session(r.need("sessionId"))
        val messageId = r.need("messageId")
        val kind = r.need("kind")
        return state.locked {
            val current = s.feedback[messageId]
            val known = s.events.any { it.objOrNull("data")?.objOrNull("message")?.str("id") == messageId }
            when {
                !known -> obj("ok" to false, "error" to obj("code" to "message-not-found"))
                r.str("expectedVersion") != current?.str("version") -> obj("ok" to false, "error" to obj("code" to "version-conflict", "current" to current))
                else -> {
                    s.feedback[messageId] = obj("messageId" to messageId, "kind" to kind, "version" to state.newId("v"), "note" to r.str("note"))
                    feedbackList(s)
                }
            }
        }
    }

    private fun feedbackDelete(payload: JsonObject): JsonElement {
        val r = payload.request()
        val s = state.session(r.need("sessionId"))
        val messageId = r.need("messageId")
        return state.locked {
            val current = s.feedback[messageId]
            if (current != null && current.str("version") != r.need("ifVersion")) {
                obj("ok" to false, "error" to obj("code" to "version-conflict", "current" to current))
            } else {
                s.feedback.remove(messageId)
                feedbackList(s)
            }
        }
    }

    // ── Plugins ─────────────────────────────────────────────────────────────

    private fun bundleView(b: StubBundle) = obj(
        "name" to b.name, "enabled" to b.enabled, "installed" to true, "removable" to b.removable,
        "availability" to "available", "version" to b.version, "description" to b.description, "source" to if (b.removable) "stub-registry" else "built-in",
        "readOnlyReason" to if (!b.removable) "built in" else null,
        "rows" to b.modules.map { m -> obj("rowId" to "${b.name}/$m", "moduleName" to m, "entryId" to "${b.name}/$m") },
    )

    /** A registry package that is not installed, as the catalog offers it: installing it fetches exactly its version. */
    private fun missingView(name: String): JsonObject {
        val (version, description, modules) = registry.getValue(name)
        return obj(
            "name" to name, "enabled" to false, "installed" to false, "removable" to false,
            "availability" to "missing", "version" to version, "description" to description, "source" to "stub-registry",
            "installTarget" to obj("spec" to name, "version" to version),
            "rows" to modules.map { m -> obj("rowId" to "$name/$m", "moduleName" to m) },
        )
    }

    /** What installing [spec] ("name" or "name@version") from the stand-in's registry would bring. */
    private fun inspect(spec: String): JsonElement {
        val name = spec.substringBefore('@').trim()
        val version = spec.substringAfter('@', "").trim().ifEmpty { null }
        if (name.isEmpty() || !name.all { it.isLetterOrDigit() || it == '-' || it == '_' }) {
            return obj("status" to "invalid", "problem" to "not a package name", "reason" to spec)
        }
        val (latest, description, _) = registry[name] ?: return obj("status" to "not-found", "name" to name, "reason" to "not in stub-registry")
        if (version != null && version != latest) return obj("status" to "not-found", "name" to name, "version" to version, "reason" to "stub-registry has $latest")
        val installed = state.locked { bundles[name] }
        return obj(
            "status" to if (installed?.version == latest) "installed" else "accepted",
            "name" to name, "version" to latest, "description" to description,
        )
    }

    // ── Automations ─────────────────────────────────────────────────────────

    fun addAutomation(s: StubSession, prompt: String, schedule: JsonObject): StubAutomation {
        val a = StubAutomation(state.newId("automation"), s.id, prompt.take(40), prompt, schedule)
        state.locked { automations[a.id] = a }
        state.emit("schedule/changed")
        return a
    }

    private fun mutate(sessionId: String, taskId: String, change: (StubAutomation) -> Unit): JsonElement {
        state.locked {
            val a = automations[taskId]?.takeIf { it.sessionId == sessionId } ?: throw RpcFailure("automation/not-found", "no such automation")
            change(a)
        }
        state.emit("schedule/changed")
        return obj()
    }

    private fun history(payload: JsonObject): JsonElement {
        val r = payload.request()
        // A page that cannot be read is answered with a code, as the app reads it, not as a failed call.
        val a = state.locked { automations[r.need("taskId")]?.takeIf { it.sessionId == r.need("sessionId") } }
            ?: return obj("code" to "schedule_not_found")
        return state.locked {
            val newestFirst = a.deliveries.reversed()
            val start = r.str("before")?.let { before ->
                newestFirst.indexOfFirst { it.str("messageId") == before }.takeIf { it >= 0 } ?: return@locked obj("code" to "delivery_cursor_not_found")
            }?.plus(1) ?: 0
            val page = newestFirst.drop(start).take(HISTORY_PAGE)
            obj("records" to page, "nextBefore" to if (start + page.size < newestFirst.size) page.last().str("messageId") else null)
        }
    }

    /** Delivers each active automation that is due as a prompt of its session. */
    private fun deliverDue() {
        val now = System.currentTimeMillis()
        val due = state.locked { automations.values.filter { it.status == "active" && it.nextAt <= now } }
        for (a in due) {
            val s = state.locked { state.sessions[a.sessionId] } ?: continue
            val scheduledAt = Instant.ofEpochMilli(a.nextAt).toString()
            val messageId = state.newId("delivery")
            runCatching { state.agent.prompt(s, messageId, "queue", listOf(obj("type" to "text", "text" to a.prompt))) }
            state.locked {
                a.deliveries += obj("scheduledAt" to scheduledAt, "deliveredAt" to Instant.now().toString(), "messageId" to messageId, "prompt" to a.prompt)
                when (a.schedule.str("kind")) {
                    "every" -> a.nextAt = now + 1000L * (a.schedule.int("everySeconds") ?: 60).coerceAtLeast(1)
                    "cron" -> a.nextAt = nextCron(a.schedule, now)
                    else -> a.status = "inactive"
                }
            }
            state.emit("schedule/changed")
        }
    }

    private companion object {
        const val MAX_TRANSLATION = 4000
        const val HISTORY_PAGE = 20
        /** The stand-in's models (provider "stub") and their reasoning efforts. */
        val MODELS = mapOf("echo" to listOf("low", "high"), "echo-fast" to emptyList())
        val SKILLS = listOf(
            "tool" to "Run a shell command in the workspace: /tool <command>",
            "approve" to "Run a shell command after you allow it: /approve <command>",
            "ask" to "Ask you a question: /ask <question> | <option> | <option>",
            "timed" to "Ask you a question that waits only so long: /timed <seconds> <question> | <option>",
            "todo" to "Write a to-do list: /todo <item>; <item>",
            "goal" to "Set a goal: /goal <objective>",
            "complete" to "Complete the goal: /complete <summary>",
            "job" to "Run a shell command in the background: /job <command>",
            "every" to "Send a prompt on a schedule: /every <seconds> <prompt>",
            "subagent" to "Start a subagent with a prompt: /subagent <prompt>",
        )
    }
}
