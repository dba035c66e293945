package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.RelationRecord
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Yields the non-null RelationRecord.Existing type for callers that need runtime type information.
 */
object ExistingRelationTypeForUpdateRelation : () -> KType { override fun invoke(): KType = typeOf<RelationRecord.Existing>() }
