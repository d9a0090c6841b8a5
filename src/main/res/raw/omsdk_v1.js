/* Open Measurement service script stand-in: this build has no measurement vendors. */
