package com.telralix.nexus.api.repository.v2;

/**
 * Definition of component unique identifiers required to upload to Nexus
 */
public interface Coordinates
{
}
