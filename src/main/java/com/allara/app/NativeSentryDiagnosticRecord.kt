/*
 * Immutable diagnostic record: a breadcrumb or event with a severity level, string data and
 * optional tags.
 */
package com.allara.app

data class NativeSentryDiagnosticRecord(
  val kind: Kind,
  val name: String,
  val category: String,
  val level: Level,
  val data: Map<String, String>,
  val tags: Map<String, String> = emptyMap(),
) {
  enum class Kind {
    BREADCRUMB,
    EVENT,
  }

  enum class Level {
    INFO,
    WARNING,
    ERROR,
  }
}
