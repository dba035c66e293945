/*
 * Suspends while the contact's relations accessor adds a new relation record.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.RelationRecord

internal suspend fun addRelation(contact: Contact, relation: RelationRecord.New) = contact.relations.add(relation)
