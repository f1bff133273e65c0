/*
 * Command-line entry point that runs the Bazel Scala version lookup for one workspace and prints
 * the answer, blocking until it completes.
 */
package scala.meta.internal.metals.mbt.importer

import java.nio.file.Paths

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration

import scala.meta.internal.metals.config.UserConfiguration
import scala.meta.internal.process.ShellRunner
import scala.meta.io.AbsolutePath

/** Prints the Scala version of a workspace. Arguments: WORKSPACE OUTPUT_BASE [FALLBACK]. */
object ResolveScalaVersion {
  def main(args: Array[String]): Unit = {
    // Relative arguments resolve against the current working directory.
    def path(arg: String) = AbsolutePath(Paths.get(arg).toAbsolutePath)
    val env = BazelQuery.Env(new ShellRunner, path(args(0)), None)
    // args.lift gives None when FALLBACK is absent, so only the first two arguments are required.
    val userConfiguration = UserConfiguration(args.lift(2))
    val version = BazelScalaVersionResolver
      .resolve(env, Some(path(args(1))), Nil, Map.empty, userConfiguration)
    // This waits without a time limit, and prints the fixed message on None.
    println(Await.result(version, Duration.Inf).getOrElse("No Scala version found"))
  }
}
