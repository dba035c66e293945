package ca.dorbeza.mobile.autofill

/**
 * Reports whether DeviceIntegrityCheck considers the device compromised.
 */
class IsDeviceCompromisedFunction : Function1<Array<out Any?>, Any?> {
    /**
     * The argument array is ignored; the result is passed through unconverted.
     */
    override fun invoke(it: Array<out Any?>): Any? = DeviceIntegrityCheck.isCompromised()
}
