package com.telralix.nexus.api.repository.v2;

/**
 * Definition of an asset to be uploaded to a Nexus repository.
 */
public interface Asset
{
}
