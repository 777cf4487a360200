/*
 * Holds what impersonationTokenExists finds: the caller's pi id, a "Y"/"N" impersonation flag
 * defaulting to "N", and the impersonation id; Lombok @Data supplies the accessors.
 */
package com.melvivik.ed.pi.authentication.model;

import java.io.Serializable;

import lombok.Data;

/**
 * Representation of Impersonation Token.
 * 
 */
@Data
public class ImpersonationTokenJSON implements Serializable {

	private static final long serialVersionUID = -4378190075225258959L;

	@Override
	public String toString() {
		return String.format("ImpersonationTokenJSON [piId: %s, isImpersonationToken: %s, impersonationId: %s]", piId, isImpersonationToken, impersonationId);
	}

	public String piId;

	public String isImpersonationToken = "N";

	public String impersonationId;
}
