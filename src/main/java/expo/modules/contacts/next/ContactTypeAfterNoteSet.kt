package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Yields the same typeOf<Contact>() as ContactTypeForNoteSet.
 */
object ContactTypeAfterNoteSet : () -> KType {
  override fun invoke(): KType = typeOf<Contact>()
}
