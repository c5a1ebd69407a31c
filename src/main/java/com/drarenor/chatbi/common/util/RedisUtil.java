/*
 * Static helpers over one shared RedisTemplate for plain values, sets and lists, mostly thin
 * wrappers that turn null replies into 0 or false. The public redisTemplate field must be assigned
 * before any method is called. Otherwise every call that reaches it throws NullPointerException.
 * Set writes and set-combining stores reset a 1200-second expiry on the key they write, and list
 * appends reset a 600-second expiry.
 */
package com.drarenor.chatbi.common.util;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

public class RedisUtil
{

	private static final org.slf4j.Logger log = LoggerFactory.getLogger(RedisUtil.class);

	/**
	 * Shared by all callers, with no synchronisation or null check in this class.
	 */
	public static RedisTemplate<String, Object> redisTemplate;

	public static Object get(String key)
	{
		// A null key returns null without contacting Redis.
		if(key == null){
			return null;
		}
		return redisTemplate.opsForValue().get(key);
	}

	//指定缓存失效时间
	public static Boolean expire(String key, long time)
	{
		return expire(key, time, TimeUnit.SECONDS);
	}

	//指定缓存失效时间
	public static Boolean expire(String key, long time, TimeUnit timeUnit)
	{
		return redisTemplate.expire(key, time, timeUnit);
	}

	//递增
	public static Long incr(String key)
	{
		return redisTemplate.opsForValue().increment(key);
	}

	//根据key获取剩余过期时间 单位秒
	public static long getExpire(String key)
	{
		// A null reply maps to 0. Otherwise Spring Data Redis reports -1 for a key with no expiry
		// and -2 for a missing key.
		return Optional.ofNullable(redisTemplate.getExpire(key, TimeUnit.SECONDS)).orElse(0L);
	}

	//存数据
	public static void set(String key, Object value)
	{
		redisTemplate.opsForValue().set(key, value);
	}

	//存数据
	public static void set(String key, Object value, long time)
	{
		set(key, value, time, TimeUnit.SECONDS);
	}

	//存数据
	public static void set(String key, Object value, long time, TimeUnit timeUnit)
	{
		redisTemplate.opsForValue().set(key, value, time, timeUnit);
	}

	//不存在存数据,存在不反应
	public static boolean setIfAbsent(String key, Object value)
	{
		// A null reply, as given inside a pipeline or transaction, is reported as false.
		return Optional.ofNullable(redisTemplate.opsForValue().setIfAbsent(key, value)).orElse(false);
	}

	//不存在存数据,存在不反应,并设置缓存时间
	public static boolean setIfAbsent(String key, Object value, long time)
	{
		return setIfAbsent(key, value, time, TimeUnit.SECONDS);
	}

	//不存在存数据,存在不反应,并设置缓存时间
	public static boolean setIfAbsent(String key, Object value, long time, TimeUnit timeUnit)
	{
		return Optional.ofNullable(redisTemplate.opsForValue().setIfAbsent(key, value, time, timeUnit)).orElse(false);
	}

	//删除数据
	public static void delete(String key)
	{
		// Null or empty keys are ignored instead of being sent to Redis.
		if(StringUtils.isEmpty(key)) return;
		redisTemplate.delete(key);
	}

	//删除数据
	public static void delete(Collection<String> keys)
	{
		redisTemplate.delete(keys);
	}

	public static void deleteLike(String likeKey)
	{
		// likeKey is a Redis glob pattern such as "user:*" and is run through KEYS. Nothing is
		// deleted when no key matches.
		Set<String> keys = redisTemplate.keys(likeKey);
		if (keys != null && keys.size() > 0) redisTemplate.delete(keys);
	}

	//根据key集合获取
	public static List<Object> multiGet(Collection<String> keys)
	{
		return redisTemplate.opsForValue().multiGet(keys);
	}

	public static Set intersect(String firstKey, String secondKey)
	{
		return redisTemplate.opsForSet().intersect(firstKey, secondKey);
	}
	public static void intersectAndStore(List<String> keys, String destKey)
	{
		log.info("redis intersectAndStore keys={} ", keys);
		// The list must be non-empty and mutable. The first key is taken out so the rest can be
		// passed as otherKeys.
		String key = keys.get(0);
		keys.remove(key);
		log.info("redis intersectAndStore key={} otherKeys={} ", key, keys);
		redisTemplate.opsForSet().intersectAndStore(key, keys , destKey);
		expire(destKey, 1200);
		// The first key is re-added at the end, so the caller's list comes back reordered: [a, b,
		// c] becomes [b, c, a].
		keys.add(key);
	}

	public static void intersectAndStore(String key, String otherKey, String destKey)
	{
		redisTemplate.opsForSet().intersectAndStore(key, otherKey , destKey);
		expire(destKey, 1200);
	}

	public static void unionAndStore(List<String> keys, String destKey)
	{
		log.info("redis unionAndStore keys={} ", keys);
		String key = keys.get(0);
		// Same temporary removal as intersectAndStore, so the same non-empty, mutable list rule
		// applies.
		keys.remove(key);
		log.info("redis unionAndStore key={} otherKeys={} ", key, keys);
		redisTemplate.opsForSet().unionAndStore(key, keys , destKey);
		expire(destKey, 1200);
		keys.add(key);
	}

	public static void differenceAndStore(String key, String otherKey, String destKey)
	{
		redisTemplate.opsForSet().differenceAndStore(key, otherKey , destKey);
		expire(destKey, 1200);
	}

	public static void addSet(String key, Object... setValue)
	{
		redisTemplate.opsForSet().add(key, setValue);
		// Every add resets the whole set's expiry to 1200 seconds, so a set that is still being
		// written keeps living.
		expire(key, 1200);
	}
	public static Set getSet(String key)
	{
		return redisTemplate.opsForSet().members(key);
	}

	public static long getSetSize(String key)
	{
		// The Long reply is unboxed to long here.
		return redisTemplate.opsForSet().size(key);
	}

	public static Set union(String firstKey, String secondKey)
	{
		return redisTemplate.opsForSet().union(firstKey, secondKey);
	}
	public static Set difference(String firstKey, String secondKey)
	{
		return redisTemplate.opsForSet().difference(firstKey, secondKey);
	}

	public static Boolean isMember(String key, String value)
	{
		return redisTemplate.opsForSet().isMember(key, value);
	}

	public static Set members(String key)
	{
		return redisTemplate.opsForSet().members(key);
	}

	public static void addList(String key, Object... setValue)
	{
		redisTemplate.opsForList().rightPushAll(key, setValue);
		// Values are appended at the tail in argument order, and the list's expiry resets to 600
		// seconds.
		expire(key, 600);
	}
	public static Long getListSize(String key)
	{
		return redisTemplate.opsForList().size(key);
	}

	public static List<Object> getList(String key)
	{
		// The range 0 to -1 covers the whole list.
		return redisTemplate.opsForList().range(key, 0, -1);
	}
}
