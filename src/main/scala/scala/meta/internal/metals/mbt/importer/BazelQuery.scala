package scala.meta.internal.metals.mbt.importer

import scala.meta.internal.process.ShellRunner
import scala.meta.io.AbsolutePath

object BazelQuery {

  /** Where and how `bazel` queries run. */
  final case class Env(
      shellRunner: ShellRunner,
      projectRoot: AbsolutePath,
      javaHome: Option[String],
  )
}
