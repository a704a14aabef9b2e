package app.core

class AppException : RuntimeException {
    /**
     * The no-argument form leaves the exception message null.
     */
    constructor() {}
    constructor(message: String) : super(message) {}
}
