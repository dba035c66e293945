package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.RelationRecord
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * typeOf keeps the nested RelationRecord.New type, not just the enclosing RelationRecord.
 */
object NewRelationTypeProvider : () -> KType { override fun invoke(): KType = typeOf<RelationRecord.New>() }
