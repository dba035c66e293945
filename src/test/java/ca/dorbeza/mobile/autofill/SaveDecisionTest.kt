/*
 * Checks SaveDecision.decide, which picks the offer after a login is submitted, based on the kept
 * records, the vault entries, the ids just filled and whether the cache is recent. It also checks
 * the host helpers used to match sites.
 */
package ca.dorbeza.mobile.autofill

import ca.dorbeza.mobile.autofill.SaveDecision.Offer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SaveDecisionTest {
    private val kept = SaveDecision.Kept("r1", "https://shop.example", "ann", "pw1")
    private val keptNoName = SaveDecision.Kept("r2", "https://other.example", "", "pw2")
    private val saved = SaveDecision.Saved("e1", "Shop", "https://example.com/login", "bob", "old")

    /**
     * Every case uses the same two kept records and one vault entry; the defaults are no filled
     * ids, no kept record id and a recent cache.
     */
    private fun decide(
        username: String,
        password: String,
        host: String?,
        filled: List<String> = emptyList(),
        keptRecordId: String? = null,
        recent: Boolean = true,
    ) = SaveDecision.decide(username, password, host, filled, keptRecordId, listOf(kept, keptNoName), listOf(saved), recent)

    @Test
    fun keptOffersAreMatchedByRecordOrBySiteAndPassword() {
        // Without a password, nothing is offered.
        assertEquals(Offer.Nothing, decide("ann", "", "shop.example"))
        // Usernames compare ignoring case, and a subdomain of the kept site matches.
        assertEquals(Offer.AlreadyKept(kept, null), decide("ANN", "pw1", "login.shop.example"))
        assertEquals(Offer.AlreadyKept(kept, null), decide("", "pw1", null, keptRecordId = "r1"))
        // The kept password under another username offers to replace the username.
        assertEquals(Offer.ReplaceKeptUsername(kept, "carl"), decide("carl", "pw1", "shop.example"))
        // A kept record without a username is offered along with the typed one.
        assertEquals(Offer.AlreadyKept(keptNoName, "dee"), decide("dee", "pw2", "other.example"))
        // The same password on a look-alike host is not the kept offer.
        assertEquals(Offer.Save(true), decide("ann", "pw1", "badshop.example"))
    }

    @Test
    fun vaultEntriesGiveAlreadyInVaultUpdateOrSave() {
        // Filled by this fill: found by id, whatever the host.
        assertEquals(Offer.AlreadyInVault, decide("", "old", null, filled = listOf("e1")))
        // With no host and nothing filled, the entry is not matched, and Save(false) is offered.
        assertEquals(Offer.Save(false), decide("bob", "old", null))
        // On the entry's site: an exact login is already there only when the cache is recent.
        assertEquals(Offer.AlreadyInVault, decide("Bob", "old", "www.example.com"))
        assertEquals(Offer.Save(true), decide("bob", "old", "example.com", recent = false))
        // The same username with a new password offers to update that entry.
        assertEquals(Offer.Update(listOf(saved)), decide("bob", "new", "example.com"))
        assertEquals(Offer.Save(true), decide("eve", "new", "example.com"))
        // A parent domain is not the entry's site.
        assertEquals(Offer.Save(true), decide("bob", "new", "com.example.com.evil"))
    }

    @Test
    fun hostsAreReducedAndComparedByWholeLabels() {
        // Scheme, case, port, path, query, fragment and surrounding spaces are dropped, and
        // localhost gives no host.
        assertEquals("a.example.com", SaveDecision.hostOf(" HTTPS://A.Example.com:8443/path?q#f"))
        assertNull(SaveDecision.hostOf("http://localhost/"))
        // Order matters: the second host may be a subdomain of the first, but not the reverse.
        assertEquals(true, SaveDecision.sameSiteForFill("example.com", "login.example.com"))
        assertEquals(false, SaveDecision.sameSiteForFill("login.example.com", "example.com"))
        assertEquals(false, SaveDecision.sameSiteForFill("example.com", "badexample.com"))
    }
}
