package com.tools.cullpro;

import com.tools.cullpro.mixin.AbstractArrowAccessor;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * Decides, per client frame, which entities stay visible.
 *
 *  - each renderable entity is packed into one {@code long} (priority, quantized distance,
 *    candidate index) and bucketed per group by a counting sort - no per-group objects, no maps;
 *  - a group is ordered only when it exceeds a limit, using a bounded heap selection;
 *  - the hidden verdict is one entity-carried stamp compared against a counter, so no survivor
 *    set is built.
 *
 * With adaptive throttling the whole update is skipped on some frames at low frame rates, and
 * the stamps of the last update keep applying.
 */
public final class EntityRenderLimiter {

	/** Group offset for falling-block groups; entity-type groups occupy {@code [0, 65536)}. */
	static final int BLOCK_BASE = 65536;
	/** Group offset for item groups. */
	static final int ITEM_BASE = 131072;
	/** Registry ids at or above this value do not fit their group range. */
	private static final int REGISTRY_LIMIT = 65536;
	/** Number of distinct limited groups: entity types, then blocks, then items. */
	private static final int GROUP_COUNT = 3 * REGISTRY_LIMIT;
	/**
	 * Key layout, low to high: candidate index in bits 0-20, quantized distance in bits 21-43,
	 * priority in bit 44. Priority 0 for flying arrows puts every arrow key below every other key
	 * of its group.
	 */
	private static final int INDEX_BITS = 21;
	private static final int DISTANCE_BITS = 23;
	/**
	 * The 23 top bits are the sign, the 11 exponent bits and 11 mantissa bits, so squared
	 * distances within about one part in 2048 of each other share a value and fall back to index
	 * order.
	 */
	private static final int DISTANCE_SHIFT = 41; // keeps the top DISTANCE_BITS bits of the double
	private static final int PRIORITY_SHIFT = INDEX_BITS + DISTANCE_BITS; // 44
	private static final long INDEX_MASK = (1L << INDEX_BITS) - 1L;
	/**
	 * Survivor keys keep only distance and index, so the total trim ranks survivors by distance
	 * alone, without the arrow priority.
	 */
	private static final long SURVIVOR_MASK = (1L << PRIORITY_SHIFT) - 1L; // strips the priority bit
	/** Hard ceiling for one frame; the candidate index must fit into INDEX_BITS. */
	private static final int MAX_CANDIDATES = 1 << INDEX_BITS;

	/**
	 * Only ever incremented; issueStamp skips 0 when it wraps.
	 */
	private static int stampCounter;
	/**
	 * 0 means no stamp is current; beginFrame sets it when nothing can be selected, and reset sets
	 * it too.
	 */
	private static int currentStamp;

	/**
	 * Captured each frame so shouldHide can exempt these entities with a reference compare.
	 */
	private static Entity playerEntity;
	private static Entity cameraEntity;

	/**
	 * Frames left before the next full update. Example: at interval 6 it is set to 6, the next
	 * five frames count it down to 1 and skip, and the sixth reaches 0 and updates.
	 */
	private static int framesUntilUpdate;

	/**
	 * Parallel arrays indexed by candidate number, always grown together by ensureCapacity.
	 */
	private static Entity[] candidateEntities = new Entity[1024];
	private static int[] candidateGroups = new int[1024];
	private static int[] candidateWeights = new int[1024];
	private static byte[] candidatePriority = new byte[1024];
	private static double[] candidateDistanceSq = new double[1024];
	private static long[] sortKeys = new long[1024];
	private static long[] survivors = new long[1024];

	/** Per-frame tally per group, lazily sized, cleared through {@link #touchedGroups}. */
	private static int[] groupCounts;
	/** Per-frame item-count weight per group, lazily sized, cleared through {@link #touchedGroups}. */
	private static int[] groupWeights;
	/** Bucket write offset per group, lazily sized. */
	private static int[] groupOffsets;
	/** Groups seen this frame, so counts can be cleared in O(touched) instead of O(GROUP_COUNT). */
	private static int[] touchedGroups = new int[256];
	private static int touchedCount;

	/** Reusable max-heap backing for the bounded selection. */
	private static long[] heap = new long[256];

	/**
	 * Wall-clock millis of the last debug line, used to limit logging to once per second.
	 */
	private static long lastStatisticsLog;
	private static int lastTotal;
	private static int lastCandidates;
	private static int lastHidden;
	private static int lastInterval = 1;

	private EntityRenderLimiter() {
	}

	public static void beginFrame(Vec3 camera) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		CullProConfig config = CullProConfig.get();

		playerEntity = minecraft.player;
		cameraEntity = minecraft.getCameraEntity();

		// Without a level or camera, or when disabled, the tallies are reset and stamp 0 is
		// published.
		if (level == null || camera == null || !config.enabled) {
			clearGroupCounts();
			currentStamp = 0;
			publish(0, 0, 0, 1);
			return;
		}

		// At 45 fps the interval is 6, so selection runs on every sixth frame.
		int interval = config.adaptiveThrottling ? updateInterval(minecraft.getFps()) : 1;
		// An interval of 1 bypasses the countdown, so per-frame updates resume as soon as
		// throttling stops.
		if (interval > 1 && --framesUntilUpdate > 0) {
			lastInterval = interval;
			return; // stamps from the last update still apply
		}
		framesUntilUpdate = interval;

		// A fresh stamp makes every entity stamped by earlier updates count as hidden until it is
		// stamped again.
		issueStamp();
		// Must come after the stamp and before the scan, which relies on zeroed tallies and an
		// empty touched list.
		clearGroupCounts();

		final int maxPerType = config.maxPerType;
		final int maxTotal = config.maxTotal;
		final int maxItemCount = config.maxItemCount;
		final boolean priorityFlyingArrows = config.priorityFlyingArrows;
		final boolean splitFallingBlocks = config.splitFallingBlocks;
		final double cameraX = camera.x;
		final double cameraY = camera.y;
		final double cameraZ = camera.z;

		int total = 0;
		int candidateCount = 0;
		boolean anyOverLimit = false;

		for (Entity entity : level.entitiesForRendering()) {
			total++;
			double distanceSq = entity.distanceToSqr(cameraX, cameraY, cameraZ);
			if (!entity.shouldRenderAtSqrDistance(distanceSq)) {
				continue; // outside the natural render distance
			}
			// Candidate indices must fit in 21 bits (2,097,152). Entities after this point are
			// neither counted in total nor stamped, so they keep an old stamp and are hidden.
			if (candidateCount >= MAX_CANDIDATES) {
				break;
			}
			// Grows all parallel arrays, by doubling, before the first write past their end.
			if (candidateCount == candidateGroups.length) {
				ensureCapacity(candidateCount + 1);
			}

			int group = groupIndex(entity, splitFallingBlocks);
			int weight = itemWeight(entity);

			candidateEntities[candidateCount] = entity;
			candidateGroups[candidateCount] = group;
			candidateWeights[candidateCount] = weight;
			// Priority 0 sorts before 1, so flying arrows take their group's slots ahead of nearer
			// entities.
			candidatePriority[candidateCount] = (byte) (priorityFlyingArrows && isFlyingArrow(entity) ? 0 : 1);
			candidateDistanceSq[candidateCount] = distanceSq;

			// Tallying during the scan lets the fast path below skip the selection entirely.
			int previous = groupCounts[group];
			if (previous == 0) {
				touchGroup(group);
			}
			groupCounts[group] = previous + 1;
			if (previous + 1 > maxPerType) {
				anyOverLimit = true;
			}
			// Item groups also sum stack sizes; for example, seven stacks of 64 weigh 448 and
			// exceed a limit of 400.
			if (group >= ITEM_BASE && maxItemCount > 0) {
				int stackWeight = groupWeights[group] + weight;
				groupWeights[group] = stackWeight;
				if (stackWeight > maxItemCount) {
					anyOverLimit = true;
				}
			}
			candidateCount++;
		}

		if (candidateCount == 0 || !(anyOverLimit || candidateCount > maxTotal)) {
			// Within limits: every renderable entity survives, so no selection work is needed.
			stampAll(candidateCount);
			// Stamping is done, so entity references can go; shouldHide reads only each entity's
			// own stamp.
			releaseCandidates(candidateCount);
			publish(0, total, candidateCount, interval);
			return;
		}

		// The selection writes up to candidateCount keys into sortKeys and survivors.
		ensureCapacity(candidateCount);
		int keptCount = selectKeptPrecounted(
			candidateGroups, candidatePriority, candidateDistanceSq, candidateWeights, candidateCount,
			maxPerType, maxTotal, maxItemCount, sortKeys, survivors);

		// Only kept entities receive the current stamp; all others count as hidden.
		stampKept(keptCount);
		// Hidden counts candidates only; entities beyond render distance are in total but not in
		// hidden.
		releaseCandidates(candidateCount);
		publish(candidateCount - keptCount, total, candidateCount, interval);
	}

	/**
	 * Stamps every candidate; used when no limit is exceeded.
	 */
	private static void stampAll(int count) {
		for (int index = 0; index < count; index++) {
			((EntityStampAccess) candidateEntities[index]).cullpro$setCullStamp(currentStamp);
		}
	}

	/**
	 * The low 21 bits of each survivor key are the candidate index; survivor order does not matter
	 * here.
	 */
	private static void stampKept(int keptCount) {
		for (int index = 0; index < keptCount; index++) {
			((EntityStampAccess) candidateEntities[(int) (survivors[index] & INDEX_MASK)]).cullpro$setCullStamp(currentStamp);
		}
	}

	/** Mixin hook. Cheap by design - one stamp compare, no allocation. */
	public static boolean shouldHide(Entity entity) {
		// When disabled nothing is hidden, whatever stamp is current.
		if (!CullProConfig.get().enabled) {
			return false;
		}
		if (entity == playerEntity || entity == cameraEntity) {
			return false; // never cull the player or the active camera entity
		}
		int stamp = currentStamp;
		if (stamp == 0) {
			// No stamp issued: everything is hidden.
			return true;
		}
		// Survivors carry the current stamp; all other entities keep an older stamp and are hidden.
		return ((EntityStampAccess) entity).cullpro$getCullStamp() != stamp;
	}

	/**
	 * Clearing the countdown makes the next beginFrame run a full update regardless of throttling.
	 */
	public static void reset() {
		currentStamp = 0;
		framesUntilUpdate = 0;
	}

	public static int hiddenCount() {
		return lastHidden;
	}

	public static int candidateCount() {
		return lastCandidates;
	}

	public static int totalCount() {
		return lastTotal;
	}

	/** How often the limit selection runs, depending on the current frame rate. */
	private static int updateInterval(int fps) {
		// Lower frame rates spread the selection over more frames: below 30 fps every 16th frame,
		// from 90 fps up every frame.
		if (fps < 30) {
			return 16;
		}
		if (fps < 60) {
			return 6;
		}
		if (fps < 90) {
			return 2;
		}
		return 1;
	}

	private static boolean isFlyingArrow(Entity entity) {
		// Arrows stuck in the ground get normal priority; only arrows in flight are favoured.
		return entity instanceof AbstractArrow arrow && !((AbstractArrowAccessor) arrow).cullpro$isInGround();
	}

	private static int itemWeight(Entity entity) {
		if (entity instanceof ItemEntity itemEntity) {
			int count = itemEntity.getItem().getCount();
			// A count of zero or less still weighs 1, so every item candidate adds to its group's
			// weight.
			return count > 0 ? count : 1;
		}
		return 1;
	}

	/**
	 * Falling blocks are grouped by block id when splitting is on, items by item id, and
	 * everything else, plus any id out of range, by entity type.
	 */
	private static int groupIndex(Entity entity, boolean splitFallingBlocks) {
		if (entity instanceof FallingBlockEntity fallingBlock) {
			if (splitFallingBlocks) {
				Block block = fallingBlock.getBlockState().getBlock();
				int id = BuiltInRegistries.BLOCK.getId(block);
				if (id >= 0 && id < REGISTRY_LIMIT) {
					return BLOCK_BASE + id;
				}
			}
		} else if (entity instanceof ItemEntity itemEntity) {
			Item item = itemEntity.getItem().getItem();
			int id = BuiltInRegistries.ITEM.getId(item);
			if (id >= 0 && id < REGISTRY_LIMIT) {
				return ITEM_BASE + id;
			}
		}
		int id = BuiltInRegistries.ENTITY_TYPE.getId(entity.getType());
		if (id >= 0 && id < REGISTRY_LIMIT) {
			return id;
		}
		// This slot lies inside the item range, so the item-count limit also applies to this
		// group.
		return GROUP_COUNT - 1;
	}

	/** Rebuilds the per-group tallies for the given candidates, then runs the selection. */
	static int selectKept(int[] groups, byte[] priorities, double[] distances, int[] weights, int count,
	                      int maxPerType, int maxTotal, int maxItemCount, long[] keyScratch, long[] keptOut) {
		if (count <= 0) {
			return 0;
		}
		// Weights are not rebuilt here, because the selection sums them from the keys itself.
		clearGroupCounts();
		for (int index = 0; index < count; index++) {
			int group = groups[index];
			int previous = groupCounts[group];
			if (previous == 0) {
				touchGroup(group);
			}
			groupCounts[group] = previous + 1;
		}
		return selectKeptPrecounted(groups, priorities, distances, weights, count, maxPerType, maxTotal, maxItemCount, keyScratch, keptOut);
	}

	/**
	 * Selects which of the {@code count} candidates survive. Returns the number kept and writes
	 * their packed keys (quantized distance and candidate index) into {@code keptOut[0 .. kept)}.
	 *
	 * <p>Requires {@link #groupCounts} to already hold this frame's per-group tallies (set up by
	 * {@link #beginFrame}, or rebuilt by {@link #selectKept}). Each candidate is packed into one
	 * {@code long} - priority, quantized squared distance, candidate index - so ordering keys puts
	 * flying arrows first and nearer before farther. Groups are laid out into contiguous buckets
	 * with a counting sort, and a group is ordered only when it exceeds a limit.
	 */
	private static int selectKeptPrecounted(int[] groups, byte[] priorities, double[] distances, int[] weights, int count,
	                                        int maxPerType, int maxTotal, int maxItemCount, long[] keyScratch, long[] keptOut) {
		if (count <= 0) {
			return 0;
		}

		// Bucket offsets for the counting sort.
		int offset = 0;
		// Prefix sums over the touched groups in first-seen order. Example: counts 3, 5 and 2 give
		// start offsets 0, 3 and 8.
		for (int touched = 0; touched < touchedCount; touched++) {
			int group = touchedGroups[touched];
			groupOffsets[group] = offset;
			offset += groupCounts[group];
		}

		// Scatter packed keys into per-group buckets. The top bits of a non-negative double order
		// like the value itself, so the quantized distance keeps the near-to-far order.
		for (int index = 0; index < count; index++) {
			// Squared distances are never negative, so the sign bit is zero and the shifted value
			// fits DISTANCE_BITS.
			long quantizedDistance = Double.doubleToRawLongBits(distances[index]) >>> DISTANCE_SHIFT;
			// The post-increment leaves each groupOffsets entry at the end of its bucket, which
			// the loop below relies on.
			keyScratch[groupOffsets[groups[index]]++] =
				((long) priorities[index] << PRIORITY_SHIFT) | (quantizedDistance << INDEX_BITS) | index;
		}

		int keptCount = 0;
		for (int touched = 0; touched < touchedCount; touched++) {
			int group = touchedGroups[touched];
			int groupCount = groupCounts[group];
			// The start is derived from the end: with an end of 8 and a count of 5, the bucket is
			// [3, 8).
			int groupStart = groupOffsets[group] - groupCount;
			int groupEnd = groupOffsets[group];

			// Weight is recomputed from the keys, so this method never reads groupWeights.
			boolean limitItems = group >= ITEM_BASE && maxItemCount > 0;
			boolean groupOverLimit = groupCount > maxPerType;
			if (limitItems && !groupOverLimit) {
				int weight = 0;
				for (int k = groupStart; k < groupEnd; k++) {
					weight += weights[(int) (keyScratch[k] & INDEX_MASK)];
				}
				groupOverLimit = weight > maxItemCount;
			}
			// A group within both limits keeps all its keys in bucket order, unsorted.
			if (!groupOverLimit) {
				for (int k = groupStart; k < groupEnd; k++) {
					keptOut[keptCount++] = keyScratch[k] & SURVIVOR_MASK;
				}
				continue;
			}

			// Keep the smallest keys of the group, sorted ascending.
			int limit = Math.min(groupCount, maxPerType);
			heapSelect(keyScratch, groupStart, groupEnd, limit);
			// heapSelect leaves a max-heap; sorting makes the weight pass walk nearest first.
			Arrays.sort(heap, 0, limit);
			int exportCount = limit;
			if (limitItems) {
				int weight = 0;
				exportCount = 0;
				for (int k = 0; k < limit; k++) {
					int candidateWeight = weights[(int) (heap[k] & INDEX_MASK)];
					// Stops at the first stack that does not fit, even if a later, smaller one
					// would. Example: with a limit of 400 and stacks of 64, six stacks (384) are
					// kept.
					if (weight + candidateWeight > maxItemCount) {
						break;
					}
					weight += candidateWeight;
					exportCount++;
				}
				if (exportCount == 0) {
					exportCount = 1; // never erase a group entirely
				}
			}
			for (int k = 0; k < exportCount; k++) {
				keptOut[keptCount++] = heap[k] & SURVIVOR_MASK;
			}
		}

		if (keptCount > maxTotal) {
			// Groups were each capped on their own; trim the selection back to the total cap by
			// keeping the nearest survivors.
			heapSelect(keptOut, 0, keptCount, maxTotal);
			System.arraycopy(heap, 0, keptOut, 0, maxTotal);
			keptCount = maxTotal;
		}
		return keptCount;
	}

	private static void issueStamp() {
		// The counter wraps from Integer.MAX_VALUE to Integer.MIN_VALUE and keeps counting; only 0
		// is reserved.
		if (++stampCounter == 0) {
			stampCounter = 1; // skip 0, the "unstamped" marker
		}
		currentStamp = stampCounter;
	}

	/** Grows all per-candidate scratch arrays to hold at least {@code minCapacity} entries. */
	static void ensureCapacity(int minCapacity) {
		// Both arrays are checked because the selection writes into survivors as well as into the
		// candidate arrays.
		if (minCapacity <= candidateGroups.length && minCapacity <= survivors.length) {
			return;
		}
		// Growth at least doubles, so growing one slot at a time stays amortized constant.
		int newCapacity = Math.max(minCapacity, candidateGroups.length * 2);
		candidateEntities = Arrays.copyOf(candidateEntities, newCapacity);
		candidateGroups = Arrays.copyOf(candidateGroups, newCapacity);
		candidateWeights = Arrays.copyOf(candidateWeights, newCapacity);
		candidatePriority = Arrays.copyOf(candidatePriority, newCapacity);
		candidateDistanceSq = Arrays.copyOf(candidateDistanceSq, newCapacity);
		sortKeys = Arrays.copyOf(sortKeys, newCapacity);
		survivors = Arrays.copyOf(survivors, newCapacity);
	}

	static int candidateCapacity() {
		return candidateGroups.length;
	}

	static int keptCapacity() {
		return survivors.length;
	}

	/**
	 * Collects the {@code k} smallest keys of {@code keys[from..to)} into {@code heap[0..k)},
	 * arranged as a max-heap (not sorted).
	 */
	private static void heapSelect(long[] keys, int from, int to, int k) {
		ensureHeap(k);
		int heapSize = 0;
		for (int index = from; index < to; index++) {
			long key = keys[index];
			// Until k keys are held, every key is inserted.
			if (heapSize < k) {
				// Sift up: append, then move the smaller parents down into the hole.
				int hole = heapSize++;
				while (hole > 0) {
					int parent = (hole - 1) >>> 1;
					if (heap[parent] >= key) {
						break;
					}
					heap[hole] = heap[parent];
					hole = parent;
				}
				heap[hole] = key;
			} else if (key < heap[0]) {
				// Sift down: the new smaller key replaces the current largest.
				int hole = 0;
				while (true) {
					int child = 2 * hole + 1;
					// The bound is k because the heap is full in this branch.
					if (child >= k) {
						break;
					}
					int right = child + 1;
					if (right < k && heap[right] > heap[child]) {
						child = right;
					}
					if (heap[child] <= key) {
						break;
					}
					heap[hole] = heap[child];
					hole = child;
				}
				heap[hole] = key;
			}
		}
	}

	private static void ensureHeap(int minSize) {
		if (heap.length < minSize) {
			// Reallocated without copying, because each selection rebuilds the contents.
			heap = new long[Math.max(minSize, heap.length * 2)];
		}
	}

	private static void touchGroup(int group) {
		if (touchedCount == touchedGroups.length) {
			touchedGroups = Arrays.copyOf(touchedGroups, touchedGroups.length * 2);
		}
		touchedGroups[touchedCount++] = group;
	}

	private static void clearGroupCounts() {
		if (groupCounts == null) {
			// Fresh arrays are zeroed, so nothing needs clearing on the first call.
			groupCounts = new int[GROUP_COUNT];
			groupWeights = new int[GROUP_COUNT];
			groupOffsets = new int[GROUP_COUNT];
			return;
		}
		// groupOffsets is not cleared, because the selection rewrites it for every touched group
		// before reading it.
		for (int index = 0; index < touchedCount; index++) {
			int group = touchedGroups[index];
			groupCounts[group] = 0;
			groupWeights[group] = 0;
		}
		touchedCount = 0;
	}

	/** Drops entity references so the static arrays don't keep entities alive. */
	private static void releaseCandidates(int count) {
		if (count > 0) {
			Arrays.fill(candidateEntities, 0, count, null);
		}
	}

	private static void publish(int hidden, int total, int candidates, int interval) {
		lastTotal = total;
		lastCandidates = candidates;
		lastHidden = hidden;
		lastInterval = interval;

		if (!CullProConfig.get().debug) {
			return;
		}
		long now = System.currentTimeMillis();
		// Frames with no entities log nothing, and at most one line is written per second.
		if (now - lastStatisticsLog >= 1000L && total != 0) {
			lastStatisticsLog = now;
			// Reading evictedSinceLastReport resets its counter, so each line reports evictions
			// since the previous line.
			CullProClient.LOGGER.info(
				"[CullPro] fps={}, update every {} frame(s), entities={}, renderable={}, hidden={}; particles live={}, evicted={}",
				Minecraft.getInstance().getFps(), lastInterval, total, candidates, hidden,
				ParticleLimiter.liveCount(), ParticleLimiter.evictedSinceLastReport());
		}
	}
}
