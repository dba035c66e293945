/*
 * Suspends while the contact's relations accessor deletes an existing relation record.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.RelationRecord

internal suspend fun deleteRelation(contact: Contact, relation: RelationRecord.Existing) =
  contact.relations.delete(relation)
