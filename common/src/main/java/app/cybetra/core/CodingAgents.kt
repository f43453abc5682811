/*
 * Lists the supported coding agents in order of preference and builds the first message a desktop
 * gives one. pick matches ids against what the computer reports as installed. listenPrompt turns
 * an agent id, a machine name and an optional idea into that message.
 */
package app.cybetra.core

/** A coding agent a desktop can start: [id] as hand-offs name it, [command] its binary's name. */
data class CodingAgent(val id: String, val name: String, val command: String)

/** The coding agents Cybetra can hand an idea to, and what it tells them. */
object CodingAgents {
    /** Every supported agent, the preferred first. */
    val all: List<CodingAgent> = listOf(
        CodingAgent("claude-code", "Claude Code", "claude"),
        CodingAgent("gemini", "Gemini CLI", "gemini"),
        CodingAgent("opencode", "OpenCode", "opencode"),
        CodingAgent("antigravity", "Antigravity", "antigravity"),
    )

    /**
     * The agent to start: the [asked] one when it is installed, else the most preferred installed
     * one (a request for an agent this computer lacks still gets one that listens); null when
     * none of [installedIds] is a supported agent.
     */
    fun pick(installedIds: Collection<String>, asked: String?): CodingAgent? {
        // Filtering all keeps its order, so preference follows this list, not the order of
        // installedIds. Example: asking for an id that isn't installed, with the second and third
        // entries installed, returns the second; an empty set gives null.
        val installed = all.filter { it.id in installedIds }
        return installed.firstOrNull { it.id == asked } ?: installed.firstOrNull()
    }

    /**
     * The opening prompt that has agent [agentId] on [machine] listen for the user's messages
     * through the cybetra command-line app; with [idea], the agent starts from that idea.
     */
    fun listenPrompt(agentId: String, machine: String, idea: Idea?): String {
        // An id outside the list is named by the id itself in the prompt.
        val name = all.firstOrNull { it.id == agentId }?.name ?: agentId
        val start = """
            |You are $name on the computer "$machine", connected to Cybetra, the user's pad of ideas.
            |Listen for the user: with the `cybetra` command-line app (already signed in; run `cybetra --help` to see its commands),
            |wait for the messages the user writes to you from any idea on Cybetra, do here on this computer what each one asks,
            |and answer in that idea's thread. After each answer, go back to listening until the user tells you to stop.
        """.trimMargin()
        if (idea == null) return start
        // The idea's id goes in so the agent can address that idea through the command-line app;
        // the body is trimmed of surrounding blank lines.
        return "$start\n\nThe user sent you here from this idea (id ${idea.id}); begin with it:\n\n${idea.body.trim()}"
    }
}
