/*
 * Checks the first launch with nothing stored, and checks that every generated resource id
 * resolves to a resource of the same type and name.
 */
package com.telmelia.vpn

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun host() = prepareHost()

    @Test
    fun firstLaunchShowsActivationScreen() {
        val activity = launch().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.activationPanel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vpnPanel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottomNavigation).visibility)
        // With no activation only the activation screen's texts show, and the empty key field
        // appears as its hint in brackets.
        assertEquals(listOf("v2.5.4", "[Ключ доступа]", "ДОБАВИТЬ КЛЮЧ", "ПОЛУЧИТЬ КЛЮЧ", "ПОДДЕРЖКА"),
            shownTexts(activity.window.decorView))
    }

    @Test
    fun eachIdOfRNamesItsResourceInTheBuiltApk() {
        val resources = RuntimeEnvironment.getApplication().resources
        val kinds = R::class.java.declaredClasses
        // Five nested classes of R are expected, so adding a new resource type changes this count.
        assertEquals(5, kinds.size)
        for (kind in kinds) for (field in kind.declaredFields.filter { it.type == Int::class.java }) {
            val id = field.getInt(null)
            // Style fields use underscores where resource names use dots, so dots are restored
            // before comparing.
            val name = if (kind.simpleName == "style") field.name.replace('_', '.') else field.name
            assertEquals("${kind.simpleName}/$name", resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id))
        }
    }
}
