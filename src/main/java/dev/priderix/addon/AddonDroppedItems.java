package dev.priderix.addon;

import dev.priderix.api.DroppedItem;
import dev.priderix.api.DroppedItemPose;
import dev.priderix.api.DroppedItemRenderer;
import dev.priderix.api.DroppedItems;
import dev.priderix.api.Registration;
import dev.priderix.transform.DroppedItemPoseHolder;
import dev.priderix.transform.DroppedItemPoseRenderer;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;

/**
 * Lässt Addons die Pose fallengelassener Items beim Rendern bestimmen. Es fährt immer der
 * jüngste aktive Renderer; seine Pose wird vor der Anwendung durch
 * {@link #sanitize(DroppedItemPose)} begrenzt.
 */
public final class AddonDroppedItems {

	/** Modelltiefe, bis zu der ein Item als flach gilt. */
	private static final double FLAT_ITEM_DEPTH = 1 / 16.0;

	/** Größter erlaubter Betrag der Anhebung. */
	private static final float MAX_LIFT = 2.0f;

	/**
	 * Winkel bis zu diesem Betrag je Achse gehen unverändert durch; sonst werden die Winkel
	 * modulo 360 nach [0°, 360°) normiert.
	 */
	private static final float MAX_ANGLE = 3600;

	/** Anzahl der Werte, die ein Renderer je Item behalten kann. */
	private static final int MEMORY_SIZE = 8;

	/** Aufräumtakt in Ticks. */
	private static final int CLEANUP_TICKS = 40;

	/**
	 * Registration order, newest last; refresh() walks it backwards so the newest active renderer
	 * wins.
	 */
	private static final List<Renderer> RENDERERS = new CopyOnWriteArrayList<>();
	private static volatile Renderer current;
	/**
	 * Computed once on first use; concurrent first calls compute the same value.
	 */
	private static volatile Boolean supported;
	/**
	 * Keyed by entity id; each entry also checks the entity itself, since ids can be reused.
	 */
	private static final Int2ObjectOpenHashMap<Memory> MEMORY = new Int2ObjectOpenHashMap<>();
	/**
	 * One shared view reused for every call; a renderer must not keep it beyond its pose() call.
	 */
	private static final View VIEW = new View();
	private static int ticks;

	private AddonDroppedItems() {}

	static DroppedItems forAddon(LoadedAddon addon) {
		return new DroppedItems() {
			@Override
			public Registration addRenderer(DroppedItemRenderer renderer) {
				Objects.requireNonNull(renderer, "renderer");
				Renderer entry = new Renderer(addon, renderer);
				RENDERERS.add(entry);
				refresh();
				return entry;
			}

			@Override
			public boolean isSupported() {
				return supported();
			}
		};
	}

	/** Ob die aktuelle Ziel-Client-Version die benötigte Renderzustands-/Renderer-Fläche besitzt. */
	public static boolean supported() {
		Boolean result = supported;
		if (result == null) {
			// True only if the render state and renderer classes implement the pose holder and
			// pose renderer interfaces.
			result = DroppedItemPoseHolder.class.isAssignableFrom(ItemEntityRenderState.class)
					&& DroppedItemPoseRenderer.class.isAssignableFrom(ItemEntityRenderer.class);
			supported = result;
		}
		return result;
	}

	/** Id des Addons, dessen Renderer gerade aktiv ist, sonst null. */
	public static String activeAddon() {
		Renderer renderer = current;
		return renderer != null && renderer.isActive() ? renderer.addon.id() : null;
	}

	/** Liefert die Pose des aktiven Renderers für ein Item oder null. */
	public static DroppedItemPose pose(ItemEntity entity, ItemEntityRenderState state, float partialTick) {
		Renderer renderer = current;
		if (renderer == null) {
			return null;
		}
		// current is only recomputed when needed; a renderer that became inactive is replaced here
		// on the next render call.
		if (!renderer.isActive()) {
			// Inaktiv geworden: den nächsten aktiven Renderer nehmen
			renderer = refresh();
			if (renderer == null) {
				return null;
			}
		}
		if (state.item.isEmpty()) {
			return null;
		}
		// The memory is fetched first so the view always points at the values owned by this
		// renderer.
		VIEW.set(entity, state, memory(entity, renderer));
		DroppedItemPose pose;
		try {
			pose = renderer.renderer.pose(VIEW);
		} catch (Throwable t) {
			// Ein kaputter Renderer darf die Item-Darstellung nicht zerschießen
			AddonManager.reportError(renderer.addon, "Item-Renderer", t);
			return null;
		}
		return sanitize(pose);
	}

	/** Lässt gültige Posen durch; zu große Anhebungen werden begrenzt, zu große Winkel normiert. */
	static DroppedItemPose sanitize(DroppedItemPose pose) {
		if (pose == null) {
			return null;
		}
		boolean lift = pose.hasLift();
		boolean rotation = pose.hasRotation();
		// A pose with neither lift nor rotation counts as no pose.
		if (!lift && !rotation) {
			return null;
		}
		boolean liftOk = !lift || Math.abs(pose.lift()) <= MAX_LIFT;
		// && binds tighter than ||: rotation is fine if absent or if all three angles are within
		// MAX_ANGLE.
		boolean rotationOk = !rotation || Math.abs(pose.yaw()) <= MAX_ANGLE
				&& Math.abs(pose.pitch()) <= MAX_ANGLE
				&& Math.abs(pose.roll()) <= MAX_ANGLE;
		if (liftOk && rotationOk) {
			return pose;
		}
		// Rebuilt only when something is out of range, and then all three angles are wrapped: lift
		// 5 becomes 2, yaw -3700 becomes 260, yaw -90 becomes 270. Absent parts stay NaN.
		return new DroppedItemPose(
				lift ? Math.clamp(pose.lift(), -MAX_LIFT, MAX_LIFT) : Float.NaN,
				rotation ? wrap(pose.yaw()) : Float.NaN,
				rotation ? wrap(pose.pitch()) : Float.NaN,
				rotation ? wrap(pose.roll()) : Float.NaN);
	}

	/** Normiert einen Winkel nach [0, 360). */
	private static float wrap(float degrees) {
		// % keeps the sign of the dividend: -30 % 360 is -30, so 360 is added to give 330.
		float wrapped = degrees % 360;
		return wrapped < 0 ? wrapped + 360 : wrapped;
	}

	/** Jüngster aktiver Renderer gewinnt. */
	private static synchronized Renderer refresh() {
		Renderer found = null;
		for (int i = RENDERERS.size() - 1; i >= 0 && found == null; i--) {
			Renderer renderer = RENDERERS.get(i);
			if (renderer.isActive()) {
				found = renderer;
			}
		}
		current = found;
		return found;
	}

	private static Memory memory(ItemEntity entity, Renderer renderer) {
		int id = entity.getId();
		Memory memory = MEMORY.get(id);
		// A new entity with a reused id gets fresh memory instead of the previous entity's.
		if (memory == null || memory.entity.get() != entity) {
			memory = new Memory(entity);
			MEMORY.put(id, memory);
		}
		// The memory belongs to the renderer, not the item, so a new renderer never starts with
		// old values.
		if (memory.owner != renderer) {
			// Der Speicher gehört dem Renderer, nicht dem Item: neuen Renderer nie mit alten Messwerten
			Arrays.fill(memory.values, 0);
			memory.owner = renderer;
		}
		return memory;
	}

	/** Räumt alle {@link #CLEANUP_TICKS} Ticks den Speicher entfernter Items auf. */
	static void tick() {
		// Cleanup runs on every 40th call; the calls in between only count.
		if (++ticks < CLEANUP_TICKS) {
			return;
		}
		ticks = 0;
		// Without a current renderer no memory is needed, so everything is dropped.
		if (current == null) {
			// Kein aktiver Renderer braucht Speicher
			MEMORY.clear();
			return;
		}
		// Speicher entfernter oder vergessener Items freigeben
		MEMORY.values().removeIf(memory -> {
			ItemEntity entity = memory.entity.get();
			return entity == null || entity.isRemoved();
		});
	}

	static void clear() {
		MEMORY.clear();
		// Drops the view's references to the last entity, render state and memory; the cached
		// bounds and flat flag stay.
		VIEW.set(null, null, null);
	}

	/** Diagnose: wie viele Items gerade ein Gedächtnis führen. */
	public static int memorySize() {
		return MEMORY.size();
	}

	private static final class Renderer implements Registration {
		final LoadedAddon addon;
		final DroppedItemRenderer renderer;
		volatile boolean cancelled;

		Renderer(LoadedAddon addon, DroppedItemRenderer renderer) {
			this.addon = addon;
			this.renderer = renderer;
		}

		@Override
		public void cancel() {
			// Marked cancelled before removal, so pose() treats it as inactive even while current
			// still points to it.
			cancelled = true;
			RENDERERS.remove(this);
			refresh();
		}

		@Override
		public boolean isActive() {
			return !cancelled && addon.isActive();
		}
	}

	private static final class Memory {
		final WeakReference<ItemEntity> entity;
		/** Freier Speicher des Renderers für dieses Item. */
		final float[] values = new float[MEMORY_SIZE];
		Renderer owner;
		/**
		 * Cache key for itemId: the registry lookup and string building only run when the stack's
		 * item changes.
		 */
		Item item;
		String itemId = "";

		Memory(ItemEntity entity) {
			this.entity = new WeakReference<>(entity);
		}
	}

	private static final class View implements DroppedItem {
		private ItemEntity entity;
		private ItemEntityRenderState state;
		private Memory memory;
		private float minX, maxX, minY, maxY, minZ, maxZ;
		private boolean flat;

		void set(ItemEntity entity, ItemEntityRenderState state, Memory memory) {
			this.entity = entity;
			this.state = state;
			this.memory = memory;
			if (state != null) {
				AABB box = state.item.getModelBoundingBox();
				minX = (float) box.minX;
				maxX = (float) box.maxX;
				minY = (float) box.minY;
				maxY = (float) box.maxY;
				minZ = (float) box.minZ;
				maxZ = (float) box.maxZ;
				// Flat means a model depth of at most 1/16 (0.0625).
				flat = box.getZsize() <= FLAT_ITEM_DEPTH;
			}
		}

		@Override
		public int entityId() {
			return entity.getId();
		}

		@Override
		public String itemId() {
			Item item = entity.getItem().getItem();
			if (memory.item != item) {
				memory.item = item;
				memory.itemId = BuiltInRegistries.ITEM.getKey(item).toString();
			}
			return memory.itemId;
		}

		@Override
		public int stackSize() {
			return entity.getItem().getCount();
		}

		@Override
		public int count() {
			return state.count;
		}

		@Override
		public float ageTicks() {
			return state.ageInTicks;
		}

		@Override
		public boolean onGround() {
			return entity.onGround();
		}

		@Override
		public boolean inWater() {
			return entity.isInWater();
		}

		@Override
		public double speed() {
			return entity.getDeltaMovement().length();
		}

		@Override
		public double verticalSpeed() {
			return entity.getDeltaMovement().y;
		}

		@Override
		public boolean flat() {
			return flat;
		}

		@Override
		public float bobOffset() {
			return state.bobOffset;
		}

		@Override
		public float minX() {
			return minX;
		}

		@Override
		public float maxX() {
			return maxX;
		}

		@Override
		public float minY() {
			return minY;
		}

		@Override
		public float maxY() {
			return maxY;
		}

		@Override
		public float minZ() {
			return minZ;
		}

		@Override
		public float maxZ() {
			return maxZ;
		}

		@Override
		public float[] memory() {
			// The live array of 8 floats, not a copy; writes stay for the same item and renderer
			// across frames.
			return memory.values;
		}
	}
}
