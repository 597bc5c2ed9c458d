// Stand-in for the ARCore SDK: thrown when the frame has no depth image yet.
package com.google.ar.core.exceptions

class NotYetAvailableException : RuntimeException()
