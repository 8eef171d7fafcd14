/*
 * Launches MainActivity as a fresh signed-in, onboarded tenant and checks the dashboard. It covers
 * stats and branding read from tenant documents, the recent-movements list, the notice each
 * profile plan produces, hiding of stats for a non-admin role, and the work-screen buttons.
 * Profile writes made while the scenario runs show that the dashboard follows profile changes
 * without a relaunch.
 */
package com.example.edepo.ui.dashboard

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.example.edepo.MainActivity
import com.example.edepo.TestTenant
import com.google.firebase.Timestamp
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Every test starts on the dashboard: a new account plus the onboarding flag.
     */
    @Before fun signedInTenant() {
        TestTenant.signUp()
        TestTenant.onboarded()
    }

    private fun profile(vararg fields: Pair<String, Any>) =
        TestTenant.tenant().collection("profile").document("info").set(mapOf(*fields))

    /**
     * Matches a value node whose sibling holds the label, so equal numbers in different stat cards
     * are not confused.
     */
    private fun stat(label: String, value: String) = rule.onNode(hasText(value) and hasAnySibling(hasText(label)))

    @Test fun showsStatsBrandingAndLastFiveMovements() {
        TestTenant.openPlan()
        val tenant = TestTenant.tenant()
        tenant.collection("settings").document("branding").set(mapOf("companyName" to "Kuzey Depo"))
        val inventory = tenant.collection("inventory")
        // Four inventory documents give the total of 4. The mix of present and absent min_stock
        // values with these quantities yields the expected low-stock count of 2.
        inventory.document("A").set(mapOf("quantity_available" to 10, "min_stock" to 2))
        inventory.document("B").set(mapOf("quantity_available" to 5))
        inventory.document("C").set(mapOf("quantity_available" to 1, "min_stock" to 0))
        inventory.document("D").set(mapOf("quantity_available" to 0, "min_stock" to 0))
        // Timestamp takes seconds, and ages are in seconds. The four entries aged 0–180 s count as
        // today: 3 inbound and 1 outbound. Entries aged two and three days do not.
        val now = System.currentTimeMillis() / 1000
        listOf(
            Triple("IN-1", "inbound", 0L), Triple("IN-2", "inbound", 60L), Triple("IN-3", "inbound", 120L),
            Triple("OUT-1", "outbound", 180L), Triple("OLD-1", "inbound", 2 * 86400L), Triple("OLD-2", "outbound", 3 * 86400L)
        ).forEach { (sku, type, age) ->
            tenant.collection("stock_movements").document().set(
                mapOf("sku" to sku, "type" to type, "quantity_change" to 1, "created_at" to Timestamp(now - age, 0))
            )
        }

        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Kuzey Depo").assertExists()
            stat("Toplam Ürün", "4").assertExists()
            stat("Düşük Stok", "2").assertExists()
            stat("Bugün Giriş", "3").assertExists()
            stat("Bugün Çıkış", "1").assertExists()
            // The list shows five entries, the four from today plus OLD-1. OLD-2, the oldest of
            // six, falls off.
            listOf("IN-1", "IN-2", "IN-3", "OUT-1", "OLD-1").forEach { rule.onNodeWithText(it).assertExists() }
            rule.onAllNodesWithText("OLD-2").assertCountEquals(0)
        }
    }

    @Test fun planRulesShowTheReadOnlyNotice() {
        // Milliseconds, so plan end fields are compared as epoch milliseconds.
        val past = System.currentTimeMillis() - 1000
        ActivityScenario.launch(MainActivity::class.java).use {
            // Traced in order: an ended trial shows the notice and hides the scanner button,
            // starter closes mobile access, and pro with a past end shows the subscription notice.
            // vip ignores a past trial end, pro without an end is open, and a trial ending a day
            // from now is open.
            profile("plan" to "trial", "trial_ends_at" to past)
            rule.onNodeWithText("Deneme süreniz dolmuştur", substring = true).assertExists()
            rule.onAllNodesWithText("📷 Tarayıcı").assertCountEquals(0)
            profile("plan" to "starter")
            rule.onNodeWithText("Mobil Erişim Kapalı").assertExists()
            profile("plan" to "pro", "pro_ends_at" to past)
            rule.onNodeWithText("Abonelik süreniz dolmuştur", substring = true).assertExists()
            profile("plan" to "vip", "trial_ends_at" to past)
            rule.onNodeWithText("📷 Tarayıcı").assertExists()
            profile("plan" to "pro")
            rule.onNodeWithText("📷 Tarayıcı").assertExists()
            profile("plan" to "trial", "trial_ends_at" to past + 86_400_000)
            rule.onNodeWithText("📷 Tarayıcı").assertExists()
        }
    }

    @Test fun nonAdminSeesNoStats() {
        TestTenant.openPlan()
        // The users document id is the signed-in uid. A staff role keeps the work buttons but
        // hides the stats.
        TestTenant.tenant().collection("users").document(TestTenant.tenant().id).set(mapOf("role" to "staff"))
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("📷 Tarayıcı").assertExists()
            rule.onAllNodesWithText("Toplam Ürün").assertCountEquals(0)
        }
    }

    /**
     * Each button is recognised by one text on the screen it opens. Back, found by the content
     * description "Geri", must return to the dashboard before the next pair. performScrollTo
     * reaches buttons below the visible area.
     */
    @Test fun buttonsOpenTheWorkScreens() {
        TestTenant.openPlan()
        ActivityScenario.launch(MainActivity::class.java).use {
            listOf(
                "📄 Siparişler" to "Toplanacak sipariş yok.",
                "🚀 Sevkiyat" to "Sevk edilecek paket yok.",
                "📷 Tarayıcı" to "📥 MAL KABUL",
                "🔄 İadeler" to "Yeni Mağaza İade Kabulü",
                "🧐 Sayım" to "Kamera izni gerekiyor."
            ).forEach { (button, shown) ->
                rule.onNodeWithText(button).performScrollTo().performClick()
                rule.onNodeWithText(shown).assertExists()
                rule.onNodeWithContentDescription("Geri").performClick()
                rule.onNodeWithText("Hoş Geldiniz 👋").assertExists()
            }
        }
    }
}
