/*
 * Bundles four version values with the file path and class ID of one mismatch.
 */
package compat.version.error

import kotlin.reflect.jvm.internal.impl.name.ClassId

data class IncompatibleVersionErrorData(
  val actualVersion: Any?,
  val compilerVersion: Any?,
  val languageVersion: Any?,
  val expectedVersion: Any?,
  val filePath: String,
  val classId: ClassId,
)
