package scala.meta.internal.metals

import java.nio.file.Files

import scala.meta.io.AbsolutePath

object MetalsEnrichments {
  implicit class XtensionAbsolutePath(path: AbsolutePath) {

    /** The file's text, read as UTF-8. */
    def readText: String = Files.readString(path.toNIO)
  }
}
