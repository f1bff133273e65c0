package scala.meta.internal.metals.mbt.importer

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.Failure
import scala.util.Success
import scala.util.Try

import scala.meta.internal.metals.MetalsEnrichments._
import scala.meta.internal.metals.config.UserConfiguration
import scala.meta.internal.metals.mbt.MbtDependencyModule
import scala.meta.internal.process.ExitCodes
import scala.meta.internal.process.ProcessOutput
import scala.meta.internal.semver.SemVer
import scala.meta.io.AbsolutePath

/**
 * Infers the Scala version for a Bazel workspace.
 *
 * Sources, in order:
 *   1. the `config.bzl` in the {@code io_bazel_rules_scala_config}
 *      repo (found under the Bazel output base, queried via `bazel mod
 *      dump_repo_mapping`), which holds the pinned `SCALA_VERSION`;
 *   2. the highest version among the given Scala versions;
 *   3. the highest Scala version among the resolved dependency modules;
 *   4. the `metals.fallbackScalaVersion` setting.
 */
object BazelScalaVersionResolver {

  /** `SCALA_VERSION = "2.13.18"` (also matching single-quoted strings). */
  private val scalaConfigVersionPattern =
    """(?m)^\s*SCALA_VERSION\s*=\s*['"]([^'"]+)['"]""".r

  /** The canonical config repo name. */
  private val workspaceScalaConfigRepo = "io_bazel_rules_scala_config"

  /** Reads the pinned `SCALA_VERSION` out of the repo's `config.bzl` file, if present. */
  def scalaConfigVersion(configRepoDir: AbsolutePath): Option[String] = {
    val configBzl = configRepoDir.resolve("config.bzl")
    if (!configBzl.isFile) None
    else
      // An unreadable file counts as no pin, and only the first `SCALA_VERSION` assignment is
      // used.
      Try(configBzl.readText).toOption
        .flatMap(scalaConfigVersionPattern.findFirstMatchIn)
        .map(_.group(1))
  }

  /**
   * Highest Scala version referenced by the resolved JVM deps
   * ({@code org.scala-lang:scala-library} / {@code scala3-library_3}).
   */
  private def scalaVersionFromModules(
      modules: Seq[MbtDependencyModule]
  ): Option[String] =
    maxVersion(
      modules.collect {
        case m
            if m.id.startsWith("org.scala-lang:scala-library:") ||
              m.id.startsWith("org.scala-lang:scala3-library_3:") =>
          // The version is the last colon-separated segment, e.g.
          // `org.scala-lang:scala-library:2.13.12` gives `2.13.12`.
          m.id.split(":").last
      }
    )

  /** Resolves the most plausible Scala version for the given environment. */
  def resolve(
      env: BazelQuery.Env,
      outputBase: Option[AbsolutePath],
      dependencyModules: Seq[MbtDependencyModule],
      scalaVersions: Map[String, List[String]],
      userConfiguration: UserConfiguration,
  )(implicit ec: ExecutionContext): Future[Option[String]] =
    for {
      scalaConfigRepo <- queryScalaConfigRepo(env)
    } yield {
      // The repo is expected at `<outputBase>/external/<canonical name>`. Without an output base,
      // the config file is never consulted.
      val scalaConfigRepoDir = for {
        outputBase <- outputBase
        scalaConfigRepo <- scalaConfigRepo
      } yield outputBase.resolve("external").resolve(scalaConfigRepo)

      // A `config.bzl` pin wins even when dependencies reference a higher Scala version. The later
      // sources are tried only when every earlier one is None.
      scalaConfigRepoDir
        .flatMap(configRepoDir => scalaConfigVersion(configRepoDir))
        .orElse(maxVersion(scalaVersions.values.flatten))
        .orElse(scalaVersionFromModules(dependencyModules))
        .orElse(userConfiguration.fallbackScalaVersion)
    }

  /**
   * Resolves the workspace's scala-config repo name.
   *
   * Returns `Some(name)` with the repository name to use, or `None` if it could not be found.
   */
  private def queryScalaConfigRepo(
      env: BazelQuery.Env
  )(implicit ec: ExecutionContext): Future[Option[String]] = {
    // An empty repo name asks Bazel for the main repository's mapping. If that query fails, the
    // canonical name is used rather than giving up.
    queryRepoMapping(env, "").flatMap {
      case None =>
        // Main repo mapping unavailable: use the canonical name.
        Future.successful(Some(workspaceScalaConfigRepo))
      case Some(mainMapping) =>
        mainMapping.get(workspaceScalaConfigRepo) match {
          case Some(workspaceRepo) =>
            // If the workspace explicitly maps io_bazel_rules_scala_config, use it.
            Future.successful(Some(workspaceRepo))
          case None =>
            // The workspace doesn't alias scala-config. Try to find rules_scala apparent name.
            val rulesScalaName = List("rules_scala", "io_bazel_rules_scala")
              .flatMap(mainMapping.get)
              .headOption

            rulesScalaName match {
              case None =>
                // No rules_scala mapping either; give up.
                Future.successful(None)
              // Inside rules_scala the config repo is looked up under the apparent name
              // `rules_scala_config`. A failed query yields None.
              case Some(rulesScala) =>
                // Dig into rules_scala module to find its view of scalaConfigRepo
                queryRepoMapping(env, rulesScala).map(
                  _.flatMap(_.get("rules_scala_config"))
                )
            }
        }
    }
  }

  /**
   * Queries the repository mapping for a given (possibly apparent) repo name.
   *
   * @return `Some(Map)` if the mapping was successfully queried, `None` if the query failed.
   */
  private def queryRepoMapping(
      env: BazelQuery.Env,
      repo: String,
  )(implicit ec: ExecutionContext): Future[Option[Map[String, String]]] = {
    val buf = new StringBuilder()
    val args = List("bazel", "mod", "dump_repo_mapping", repo)

    env.shellRunner
      .run(
        "bazel-mod-dump-repo-mapping",
        args,
        env.projectRoot,
        redirectErrorOutput = false,
        javaHome = env.javaHome,
        processOut = ProcessOutput.Lines(buf.append(_)),
        processErr = _ => (),
      )
      .future
      .map {
        // Only stdout is parsed; stderr is discarded. A non-zero exit, non-JSON output, a
        // non-object root or a non-string value all yield None, which callers treat as "mapping
        // unavailable".
        case ExitCodes.Success =>
          Try {
            ujson
              .read(buf.toString)
              .obj
              .map { case (apparent, canonical) =>
                apparent -> canonical.str
              }
              .toMap
          }.toOption
        case _ => None
      }
  }

  /**
   * Duplicates are removed before parsing, so each bad version is logged once. The original string
   * is returned, not a normalized form, and empty input gives None.
   */
  def maxVersion(versions: Iterable[String]): Option[String] =
    versions.toSeq.distinct
      .flatMap(version =>
        Try(SemVer.Version.fromString(version)) match {
          case Success(parsed) => Some(version -> parsed)
          case Failure(_) =>
            scribe.error(
              s"bazel-mbt: could not parse Scala version '$version'; ignoring it"
            )
            None
        }
      )
      .maxByOption(_._2)
      .map(_._1)
}
