package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.RelationRecord
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the same type as ExistingRelationTypeForUpdateRelation, but the two objects are distinct
 * singletons.
 */
object ExistingRelationTypeForDeleteRelation : () -> KType { override fun invoke(): KType = typeOf<RelationRecord.Existing>() }
