package flipboard.fcm

/**
 * An event of push registration and delivery, published on FcmRegistrar.registrationEvents.
 */
abstract class FcmEvent
