/*
 * Tests the Scala version lookup in BazelScalaVersionResolver: maxVersion, scalaConfigVersion and
 * resolve. Fresh temporary directories act as workspaces holding repo_mapping JSON files, or as
 * output bases holding external config.bzl pins. The resolve cases expect a rules_scala config pin
 * to win when it can be found. Otherwise they expect, in order, per-target versions, then Scala
 * library modules, then the configured fallback.
 */
package scala.meta.internal.metals.mbt.importer

import java.nio.file.Files

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

import scala.meta.internal.metals.config.UserConfiguration
import scala.meta.internal.metals.mbt.MbtDependencyModule
import scala.meta.internal.process.ShellRunner
import scala.meta.io.AbsolutePath

import org.junit.Assert.assertEquals
import org.junit.Test

class BazelScalaVersionResolverTest {
  import BazelScalaVersionResolver._

  /** A temporary directory holding the given files. */
  private def dir(files: (String, String)*): AbsolutePath = {
    val root = Files.createTempDirectory("bazel")
    for ((name, text) <- files) {
      val file = root.resolve(name)
      Files.createDirectories(file.getParent)
      Files.writeString(file, text)
    }
    AbsolutePath(root)
  }

  /**
   * Builds a pair naming repo_mapping/<repo>.json, for use with dir.
   */
  private def mapping(repo: String, json: String) = s"repo_mapping/$repo.json" -> json
  private val pinned = "SCALA_VERSION = \"2.12.20\"\n"
  /**
   * An output base where the config repo sits under its canonical name, without any alias.
   */
  private val canonicalOutputBase = dir("external/io_bazel_rules_scala_config/config.bzl" -> pinned)
  private val scalaLibrary = MbtDependencyModule("org.scala-lang:scala-library:2.13.16")
  private val otherModule = MbtDependencyModule("org.example:lib:9.0.0")

  /** Runs `resolve` through the real shell runner and the Bazel on PATH. */
  private def resolved(
      workspace: AbsolutePath,
      outputBase: Option[AbsolutePath],
      scalaVersions: List[String] = List("3.3.0"),
      modules: Seq[MbtDependencyModule] = Seq(scalaLibrary),
  ): Option[String] = {
    val env = BazelQuery.Env(new ShellRunner, workspace, None)
    val fallback = UserConfiguration(Some("2.13.1"))
    val versions = Map("//:lib" -> scalaVersions)
    Await.result(resolve(env, outputBase, modules, versions, fallback), 30.seconds)
  }

  @Test def maxVersionPicksHighestParseable(): Unit = {
    // The non-numeric "9.x" is skipped, and 2.13.12 beats 2.13.9 numerically rather than as text.
    assertEquals(Some("2.13.12"), maxVersion(List("2.13.9", "2.13.12", "9.x")))
    // A release outranks its own RC.
    assertEquals(Some("3.3.0"), maxVersion(List("3.3.0-RC1", "3.3.0", "2.13.0-M5")))
    assertEquals(None, maxVersion(Nil))
  }

  @Test def scalaConfigVersionReadsFirstPin(): Unit = {
    val pins = "SCALA_VERSION = \"2.13.18\"\nSCALA_VERSION = \"3.3.0\"\n"
    assertEquals(Some("2.13.18"), scalaConfigVersion(dir("config.bzl" -> pins)))
    // Single quotes and leading indentation are accepted too.
    assertEquals(Some("3.3.6"), scalaConfigVersion(dir("config.bzl" -> "  SCALA_VERSION='3.3.6'")))
    assertEquals(None, scalaConfigVersion(dir()))
  }

  @Test def resolveFindsConfigRepoPin(): Unit = {
    val outputBase = Some(dir("external/cfg+/config.bzl" -> pinned))
    // A one-hop alias, from the config repo straight to cfg+.
    val aliased = dir(mapping("_main", """{"io_bazel_rules_scala_config": "cfg+"}"""))
    assertEquals(Some("2.12.20"), resolved(aliased, outputBase))
    for (rulesScala <- List("rules_scala", "io_bazel_rules_scala")) {
      val main = mapping("_main", s"""{"$rulesScala": "rs+"}""")
      // A two-hop chain: the main repo maps rules_scala to rs+, and rs+ maps rules_scala_config to
      // cfg+.
      val workspace = dir(main, mapping("rs+", """{"rules_scala_config": "cfg+"}"""))
      assertEquals(Some("2.12.20"), resolved(workspace, outputBase))
    }
    assertEquals(Some("2.12.20"), resolved(dir(), Some(canonicalOutputBase)))
    val unstartable = canonicalOutputBase.resolve("missing")
    // Starting a process in a directory that does not exist throws IOException, which ShellRunner
    // turns into 127. The pin is still expected through the canonical name.
    assertEquals(Some("2.12.20"), resolved(unstartable, Some(canonicalOutputBase)))
  }

  @Test def resolveFallsBackInOrder(): Unit = {
    val unmapped = dir(mapping("_main", "{}"))
    // With an empty mapping, the canonical pin is not expected; the target version 3.3.0 wins
    // instead.
    assertEquals(Some("3.3.0"), resolved(unmapped, Some(canonicalOutputBase)))
    val scala3 = MbtDependencyModule("org.scala-lang:scala3-library_3:3.3.4")
    val modules = Seq(scalaLibrary, scala3, otherModule)
    // With no pin and no target versions, scala3-library 3.3.4 is expected over scala-library
    // 2.13.16.
    assertEquals(Some("3.3.4"), resolved(unmapped, None, Nil, modules))
    assertEquals(Some("2.13.16"), resolved(unmapped, None, Nil, Seq(scalaLibrary, otherModule)))
    // With no Scala module at all, only the 2.13.1 fallback remains.
    assertEquals(Some("2.13.1"), resolved(unmapped, None, Nil, Seq(otherModule)))
    assertEquals(Some("3.3.0"), resolved(dir(), None))
  }
}
