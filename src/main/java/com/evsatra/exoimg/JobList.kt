/*
 * Wraps the decoded job records found under one jobs key.
 */
package com.evsatra.exoimg

data class JobList(val jobs: List<Job>)
