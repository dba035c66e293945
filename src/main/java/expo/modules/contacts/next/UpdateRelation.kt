/*
 * Suspends while the contact's relations accessor updates an existing relation record.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.RelationRecord

internal suspend fun updateRelation(contact: Contact, relation: RelationRecord.Existing) =
  contact.relations.update(relation)
