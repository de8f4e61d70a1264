/*
 * Runs the real EditConnectionActivity under Robolectric and finds controls by Compose semantics.
 * Editable fields are found by index (0 host, 1 token, 2 entity id), access types by index in enum
 * order among selectable nodes, and the legacy switch as the only toggleable node. Reopening the
 * activity shows what save wrote to preferences.
 */
package com.evrenia.hassalarm

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditConnectionScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private var scenario: ActivityScenario<EditConnectionActivity>? = null
    private lateinit var activity: EditConnectionActivity

    /**
     * Closes any earlier activity first; onActivity keeps the new one for back presses and
     * isFinishing checks.
     */
    private fun open() {
        scenario?.close()
        scenario = ActivityScenario.launch(EditConnectionActivity::class.java).onActivity { activity = it }
    }

    private fun press(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    /**
     * Gives the shown text, not the stored one, so a masked token reads as bullets.
     */
    private fun text(index: Int) = field(index).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /**
     * Goes through the dispatcher, so the screen's own back handling runs rather than a plain
     * finish.
     */
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()

    @Test
    fun saveStoresTheFieldsAndTheScreenOpensWithThem() {
        open()
        // Empty preferences give LONG_LIVED_TOKEN and an off switch, which are the view model's
        // defaults.
        rule.onAllNodes(isSelectable())[0].assertIsSelected()
        rule.onNode(isToggleable()).assertIsOff()
        field(0).performTextInput("http://127.0.0.1:8123")
        field(1).performTextInput("secret")
        field(2).performTextInput("input_datetime.alarm")
        // Six bullets for the six letters of "secret": the token is hidden under LONG_LIVED_TOKEN.
        assertEquals("••••••", text(1))
        rule.onAllNodes(isSelectable())[1].performClick()
        // Picking WEB_HOOK disables the legacy switch; picking LEGACY_API_KEY next enables it
        // again.
        rule.onNode(isToggleable()).assertIsNotEnabled()
        rule.onAllNodes(isSelectable())[2].performClick()
        rule.onNode(isToggleable()).performScrollTo().performClick().assertIsOn()
        press("Save")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)

        open()
        assertEquals("http://127.0.0.1:8123", text(0))
        assertEquals("input_datetime.alarm", text(2))
        rule.onAllNodes(isSelectable())[2].assertIsSelected()
        rule.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun backWithEditsAsksBeforeDiscardingThem() {
        open()
        field(0).performTextInput("http://host")
        back()
        // Cancel keeps both the activity and the typed text.
        rule.onNodeWithText("Cancel").performClick()
        assertFalse(activity.isFinishing)
        assertEquals("http://host", text(0))
        back()
        rule.onNodeWithText("Discard").performClick()
        assertTrue(activity.isFinishing)

        open()
        // Discard saved nothing, so the field reopens empty.
        assertEquals("", text(0))
    }

    @Test
    fun backOrCloseWithoutEditsFinishesAtOnce() {
        open()
        back()
        assertTrue(activity.isFinishing)
        open()
        // The close icon is the node whose content description is empty.
        rule.onNodeWithContentDescription("").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun testConnectionStartsWithTheValuesInTheFields() {
        open()
        field(0).performTextInput("http://host")
        field(1).performTextInput("hook")
        rule.onAllNodes(isSelectable())[1].performClick()
        // Under WEB_HOOK the same field shows its text in plain.
        assertEquals("hook", text(1))
        press("Test connection")

        val started = shadowOf(activity).nextStartedActivity
        // entityId is "" because field 2 was left empty, and isEntityLegacy stays false.
        val expected = TestConnectionActivity.createIntent(activity, "http://host", "hook", "", AccessType.WEB_HOOK, false)
        assertEquals(expected.component, started.component)
        // Each extra that createIntent writes must match by value.
        for (key in expected.extras!!.keySet()) {
            assertEquals(expected.extras!!.get(key), started.extras!!.get(key))
        }
    }
}
