package scala.meta.internal.metals.config

/** @param fallbackScalaVersion the `metals.fallbackScalaVersion` setting. */
final case class UserConfiguration(fallbackScalaVersion: Option[String])
