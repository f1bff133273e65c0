/*
 * Named process exit status values.
 */
package scala.meta.internal.process

object ExitCodes {
  /**
   * Zero conventionally means success.
   */
  val Success = 0
}
