/*
 * Hands out one shared Long object per external user id, so callers can synchronize on it.
 */
package com.brarorex.barista.domain.user;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

class UserCreationLocks {

  /**
   * The loader returns the key itself; the cache keeps that instance, so concurrent calls for one
   * id get the same object while it stays cached, and entries drop out after 20 idle seconds.
   */
  private final LoadingCache<Long, Long> locks = CacheBuilder.newBuilder()
    .expireAfterAccess(20, TimeUnit.SECONDS)
    .build(new CacheLoader<>() {
      @Override
      public Long load(@NotNull Long key) {
        return key;
      }
    });

  Long get(final long externalUserId) {
    return locks.getUnchecked(externalUserId);
  }
}
