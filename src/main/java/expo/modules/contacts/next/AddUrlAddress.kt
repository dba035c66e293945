/*
 * Suspends while the contact's urlAddresses accessor adds a new URL address record.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.UrlAddressRecord

internal suspend fun addUrlAddress(contact: Contact, address: UrlAddressRecord.New) =
  contact.urlAddresses.add(address)
