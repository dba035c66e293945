/*
 * Loads contacts with details through the module's repository and mapper, limited by the requested
 * fields and query options.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.ContactQueryOptions
import expo.modules.contacts.next.records.SkipFormatter
import expo.modules.contacts.next.records.fields.ContactField

suspend fun getAllContactDetails(module: ContactsNextModule, fields: Set<ContactField>, queryOptions: ContactQueryOptions) =
  Contact
    .getAllWithDetails(module.contactRepository, module.contactMapper, fields, queryOptions)
    .map { SkipFormatter(fields).format(it) }
