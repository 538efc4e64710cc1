/*
 * Renders one job as a card body: prompt, state with elapsed time, sampling progress, any error,
 * and a cancel button.
 */
package com.evsatra.exoimg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun JobCardContent(job: Job, cancellable: Set<String>, vm: Studio) {
  Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Text(job.prompt, maxLines = 3, style = MaterialTheme.typography.titleMedium)
    // Underscores become spaces and only the first character is uppercased, so "a_b" shows as
    // "A b".
    Text(
      "${job.state.replace('_', ' ').replaceFirstChar { it.uppercase() }} · ${elapsed(job.elapsed_seconds)}",
      color = colors.primary,
    )
    // Progress is shown only while sampling with a known step count.
    if (job.state == "sampling") {
      val step = job.step
      val total = job.total_steps
      // Both counts must be present and total positive, which also rules out dividing by zero
      // below.
      if (step != null && total != null && total > 0) {
        Text("Sampling step $step of $total")
        // Step 3 of 20 gives 0.15; coerceIn keeps the bar within 0 to 1 if step exceeds total.
        LinearProgressIndicator(
          progress = { (step.toFloat() / total).coerceIn(0f, 1f) },
          modifier = Modifier.fillMaxWidth(),
        )
        job.estimated_sampling_seconds_remaining?.let {
          Text("Sampling estimate · ${elapsed(it)}")
        }
      }
    }
    // Show the job's error, if any, in the error color.
    job.error?.let { Text(it, color = colors.error) }
    // Cancel shows only for states in cancellable and is disabled while the Studio is busy.
    if (job.state in cancellable) {
      TextButton(onClick = { vm.cancel(job) }, enabled = !vm.busy) { Text("Cancel") }
    }
  }
}
