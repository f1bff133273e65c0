// Stand-in for `scala.meta.io.AbsolutePath` of the scalameta library: only the members that
// this project calls.
package scala.meta.io

import java.nio.file.Files
import java.nio.file.Path

/** An absolute file system path. */
final case class AbsolutePath(toNIO: Path) {
  def resolve(other: String): AbsolutePath = AbsolutePath(toNIO.resolve(other))
  def isFile: Boolean = Files.isRegularFile(toNIO)
}
