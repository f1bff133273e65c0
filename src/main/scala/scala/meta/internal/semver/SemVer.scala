package scala.meta.internal.semver

object SemVer {

  /** `major.minor.patch` with an optional suffix, as in `3.3.0-RC1`. */
  final case class Version(major: Int, minor: Int, patch: Int, suffix: Option[String])

  object Version {
    private val pattern = """(\d+)\.(\d+)\.(\d+)(?:-(.+))?""".r

    /** Throws on anything but `major.minor.patch[-suffix]`. */
    def fromString(version: String): Version = version match {
      case pattern(major, minor, patch, suffix) =>
        Version(major.toInt, minor.toInt, patch.toInt, Option(suffix))
      case _ => throw new IllegalArgumentException(s"not a version: '$version'")
    }

    /** Numerically part by part; a suffixed version sorts below its release. */
    implicit val ordering: Ordering[Version] =
      Ordering.by(v => (v.major, v.minor, v.patch, v.suffix.isEmpty, v.suffix.getOrElse("")))
  }
}
