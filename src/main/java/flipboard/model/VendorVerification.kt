package flipboard.model

import flipboard.iterators.BaseModel

/** A measurement vendor's verification script that an ad asks to run with it. */
class VendorVerification(val vendorKey: String? = null, val url: String? = null, val verificationParameters: String? = null) : BaseModel()
