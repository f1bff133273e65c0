package scala.meta.internal.metals.mbt

/** @param id a `group:artifact:version` coordinate. */
final case class MbtDependencyModule(id: String)
