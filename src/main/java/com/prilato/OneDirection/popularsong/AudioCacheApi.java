package com.prilato.OneDirection.popularsong;

/**
 * The download cache as the audio screens hold it. AudioCacheService implements it; the screens
 * call the service itself, so it declares no members of its own.
 */
public interface AudioCacheApi
{
}
