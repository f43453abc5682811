/*
 * Checks how CodingAgents chooses an agent from the ids installed on a machine, and how it builds
 * the prompt for an agent that listens. A known installed id is picked, and null comes back when
 * no known agent is installed.
 */
package app.cybetra.core

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class CodingAgentsTest {
    @Test
    fun picksTheAskedAgentWhenInstalledElseThePreferredOne() {
        assertEquals("gemini", CodingAgents.pick(setOf("opencode", "gemini"), "gemini")?.id)
        // An asked id that is not installed, or a null or empty one, gives another known installed
        // id. An installed id that CodingAgents does not know gives null.
        assertEquals("gemini", CodingAgents.pick(setOf("opencode", "gemini"), "claude-code")?.id)
        assertEquals("opencode", CodingAgents.pick(setOf("opencode", "vim"), null)?.id)
        assertEquals("antigravity", CodingAgents.pick(setOf("antigravity"), "")?.id)
        assertNull(CodingAgents.pick(setOf("vim"), "vim"))
        assertNull(CodingAgents.pick(emptySet(), "gemini"))
    }

    @Test
    fun listenPromptNamesTheAgentMachineAndIdea() {
        val plain = CodingAgents.listenPrompt("opencode", "studio", null)
        assertTrue("OpenCode" in plain && "\"studio\"" in plain && "cybetra" in plain)
        // The idea prompt must start with the plain prompt, contain the idea id, and end with the
        // body minus its trailing newline.
        val withIdea = CodingAgents.listenPrompt("opencode", "studio", Idea(id = "i42", body = "Fix the login page\n"))
        assertTrue(withIdea.startsWith(plain) && "i42" in withIdea && withIdea.endsWith("Fix the login page"))
    }
}
