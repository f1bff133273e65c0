package scala.meta.internal.process

/** Receives each line that a process prints. */
trait ProcessOutput {
  def apply(line: String): Unit
}

object ProcessOutput {
  final case class Lines(onLine: String => Unit) extends ProcessOutput {
    def apply(line: String): Unit = onLine(line)
  }
}
