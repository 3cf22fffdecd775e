/*
 * Turns JSON block models with cuboid elements into geometry: one face of a named element as a
 * PlanarSurface, or the union of all elements as a VoxelShape. Model coordinates are divided by
 * 16, so a 0 to 16 span becomes one block. Faces and shapes go through the same element rotation
 * helper, so they agree with each other. A rotated element becomes one bounding box, or, with a
 * positive slice detail, a stack of thinner boxes that follow its rotated outline. packagedShape
 * loads a model from the classpath and hands it to the shape parser.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class ModelElementGeometry {
	private ModelElementGeometry() {
	}

	/**
	 * Returns one named cuboid face's corners, turned by the face's texture
	 * rotation and the element rotation, and pushed out by depth along its
	 * outward normal.
	 */
	public static @Nullable PlanarSurface surface(JsonObject model, String element, Direction face, double depth) {
		// A model without elements, a name that matches no element, or a face the element does not
		// list all give null; only the first element with a matching name is used.
		if(!model.has("elements")) return null;
		for(var json : model.getAsJsonArray("elements").asList()) {
			var object = json.getAsJsonObject();
			if(!object.has("name") || !element.equals(object.get("name").getAsString())) continue;
			var faces = object.getAsJsonObject("faces");
			if(faces == null || !faces.has(face.getName())) return null;
			var from = vector(object.getAsJsonArray("from"));
			var to = vector(object.getAsJsonArray("to"));
			// Each corner set is ordered top-left, bottom-left, bottom-right, top-right as seen
			// from outside, so the normal built from them points away from the cuboid; for UP the
			// left edge runs +Z and the top edge +X, and (0,0,dz) crossed with (dx,0,0) gives +Y.
			var surface = switch(face) {
				case UP -> new PlanarSurface(new Vec3(from.x, to.y, from.z), new Vec3(from.x, to.y, to.z),
						new Vec3(to.x, to.y, to.z), new Vec3(to.x, to.y, from.z));
				case DOWN -> new PlanarSurface(new Vec3(from.x, from.y, to.z), new Vec3(from.x, from.y, from.z),
						new Vec3(to.x, from.y, from.z), new Vec3(to.x, from.y, to.z));
				case NORTH -> new PlanarSurface(new Vec3(to.x, to.y, from.z), new Vec3(to.x, from.y, from.z),
						new Vec3(from.x, from.y, from.z), new Vec3(from.x, to.y, from.z));
				case SOUTH -> new PlanarSurface(new Vec3(from.x, to.y, to.z), new Vec3(from.x, from.y, to.z),
						new Vec3(to.x, from.y, to.z), new Vec3(to.x, to.y, to.z));
				case WEST -> new PlanarSurface(new Vec3(from.x, to.y, from.z), new Vec3(from.x, from.y, from.z),
						new Vec3(from.x, from.y, to.z), new Vec3(from.x, to.y, to.z));
				case EAST -> new PlanarSurface(new Vec3(to.x, to.y, to.z), new Vec3(to.x, from.y, to.z),
						new Vec3(to.x, from.y, from.z), new Vec3(to.x, to.y, from.z));
			};
			// A face with a zero-length edge has no direction to normalize, so a squared normal
			// length below 0.5 rejects a face with no area.
			if(surface.normal().lengthSqr() < 0.5D) return null;
			var texture = faces.getAsJsonObject(face.getName());
			// Texture rotation is counted in whole quarter turns; floorMod folds negatives, so -90
			// gives 3 turns and 450 gives 1, and integer division drops any remainder below 90.
			var turns = texture.has("rotation") ? Math.floorMod(texture.get("rotation").getAsInt() / 90, 4) : 0;
			// Each turn moves the corner labels one place round the ring; a cyclic shift keeps the
			// winding and so the normal, and only changes which corner counts as top-left.
			for(var turn = 0; turn < turns; turn++) {
				surface = new PlanarSurface(surface.topRight(), surface.topLeft(), surface.bottomLeft(),
						surface.bottomRight());
			}
			// The element rotation is applied before the offset so that depth follows the rotated
			// normal; depth is in block units, and a negative value moves the corners into the
			// cuboid.
			var oriented = surface.transform(point -> transform(object, point));
			var offset = oriented.normal().scale(depth);
			return oriented.transform(point -> point.add(offset));
		}
		return null;
	}

	/**
	 * Parses a static block model's cuboid elements into a Minecraft voxel shape.
	 */
	public static VoxelShape shape(JsonObject model) {
		return shape(model, 0);
	}

	public static VoxelShape packagedShape(Class<?> source, ResourceLocation model, int detail) throws IOException {
		// The leading slash makes the path absolute on the classpath, so ns:block/lamp becomes
		// /assets/ns/models/block/lamp.json whatever package source is in.
		var resource = "/assets/" + model.getNamespace() + "/models/" + model.getPath() + ".json";
		try(var stream = source.getResourceAsStream(resource)) {
			// A missing resource is reported as FileNotFoundException instead of reaching the
			// parser as a null stream.
			if(stream == null) throw new FileNotFoundException(resource);
			var json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
			return shape(json, detail);
		}
	}

	/**
	 * Parses cuboid elements, approximating per-element angular rotations by their
	 * resulting axis-aligned bounding boxes, or by slices when the detail is positive.
	 */
	public static VoxelShape shape(JsonObject model, int sliceDetail) {
		// Zero keeps one bounding box per element; a positive value is the number of slices per
		// block along the slicing axis.
		if(sliceDetail < 0) throw new IllegalArgumentException("Subdivisions cannot be negative");
		var shape = Shapes.empty();
		if(!model.has("elements")) return shape;
		for(var json : model.getAsJsonArray("elements").asList()) {
			var element = json.getAsJsonObject();
			var from = vector(element.getAsJsonArray("from"));
			var to = vector(element.getAsJsonArray("to"));
			// Elements that are flat or inverted on any axis add nothing and are skipped before
			// any rotation work.
			if(to.x <= from.x || to.y <= from.y || to.z <= from.z) continue;
			var rotation = element.getAsJsonObject("rotation");
			// Only elements with a nonzero rotation angle are sliced, since an unrotated box is
			// already exact.
			if(sliceDetail > 0 && rotation != null && rotation.get("angle").getAsDouble() != 0.0D) {
				shape = Shapes.or(shape, slicedShape(element, from, to, sliceDetail));
				continue;
			}
			var minX = Double.POSITIVE_INFINITY;
			var minY = Double.POSITIVE_INFINITY;
			var minZ = Double.POSITIVE_INFINITY;
			var maxX = Double.NEGATIVE_INFINITY;
			var maxY = Double.NEGATIVE_INFINITY;
			var maxZ = Double.NEGATIVE_INFINITY;
			// The three low bits of corner pick from or to per axis, so corner 5 (binary 101) is
			// (to.x, from.y, to.z); the box bounds all eight rotated corners, and at 45 degrees it
			// is wider than the element.
			for(var corner = 0; corner < 8; corner++) {
				var point = new Vec3((corner & 1) == 0 ? from.x : to.x, (corner & 2) == 0 ? from.y : to.y,
						(corner & 4) == 0 ? from.z : to.z);
				point = transform(element, point);
				minX = Math.min(minX, point.x);
				minY = Math.min(minY, point.y);
				minZ = Math.min(minZ, point.z);
				maxX = Math.max(maxX, point.x);
				maxY = Math.max(maxY, point.y);
				maxZ = Math.max(maxZ, point.z);
			}
			shape = Shapes.or(shape, Shapes.box(minX, minY, minZ, maxX, maxY, maxZ));
		}
		return shape;
	}

	/**
	 * u and v are the two axes across the rotation axis. The rotated cross-section in that plane
	 * is the same all along the axis, so each slice spans from to to on the axis and only u and v
	 * need working out.
	 */
	private static VoxelShape slicedShape(JsonObject element, Vec3 from, Vec3 to, int detail) {
		var axis = Direction.Axis
				.byName(element.getAsJsonObject("rotation").get("axis").getAsString());
		if(axis == null) throw new IllegalArgumentException("Unknown model rotation axis");
		// For axis X the plane is Y,Z; for Y it is X,Z; for Z it is X,Y.
		var u = axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
		var v = axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
		// The corners go round the cross-section in order, so each entry and the next, with the
		// last wrapping to the first, form one edge of the outline.
		var corners = new Vec3[] {
				transform(element, from),
				transform(element, from.with(u, to.get(u))),
				transform(element, from.with(u, to.get(u)).with(v, to.get(v))),
				transform(element, from.with(v, to.get(v)))
		};
		var minU = Double.POSITIVE_INFINITY;
		var maxU = Double.NEGATIVE_INFINITY;
		for(var corner : corners) {
			var coordinate = corner.get(u);
			minU = Math.min(minU, coordinate);
			maxU = Math.max(maxU, coordinate);
		}
		// u is in block units, so detail is slices per block: a 0.5 wide outline at detail 16
		// gives 8 slices, and a zero width still gives one.
		var slices = Math.max(1, (int) Math.ceil((maxU - minU) * detail));
		var shape = Shapes.empty();
		for(var slice = 0; slice < slices; slice++) {
			var sliceMinU = minU + (maxU - minU) * slice / slices;
			// The last slice ends exactly at maxU so that rounding in the division leaves no gap
			// at the far edge.
			var sliceMaxU = slice == slices - 1 ? maxU : minU + (maxU - minU) * (slice + 1) / slices;
			var minV = Double.POSITIVE_INFINITY;
			var maxV = Double.NEGATIVE_INFINITY;
			// Each edge that overlaps the slice is clipped to the slice's u range; edges are
			// straight, so v at the clipped ends gives the edge's lowest and highest v within the
			// slice.
			for(var edge = 0; edge < corners.length; edge++) {
				var start = corners[edge];
				var end = corners[(edge + 1) % corners.length];
				// Endpoints are put in u order so the overlap test and the clipping below can
				// treat start as the lower end.
				if(start.get(u) > end.get(u)) {
					var swap = start;
					start = end;
					end = swap;
				}
				if(start.get(u) > sliceMaxU || end.get(u) < sliceMinU) continue;
				var span = end.get(u) - start.get(u);
				// An edge running along v has no slope; it lies at a single u inside the slice, so
				// both endpoint v values are taken directly.
				if(span == 0.0D) {
					minV = Math.min(minV, Math.min(start.get(v), end.get(v)));
					maxV = Math.max(maxV, Math.max(start.get(v), end.get(v)));
					continue;
				}
				var slope = (end.get(v) - start.get(v)) / span;
				var startV = start.get(v) + slope * (Math.max(sliceMinU, start.get(u)) - start.get(u));
				var endV = start.get(v) + slope * (Math.min(sliceMaxU, end.get(u)) - start.get(u));
				minV = Math.min(minV, Math.min(startV, endV));
				maxV = Math.max(maxV, Math.max(startV, endV));
			}
			// The axis extent comes straight from from and to, because rotation about that axis
			// does not move coordinates along it.
			var min = from.with(u, sliceMinU).with(v, minV);
			var max = to.with(u, sliceMaxU).with(v, maxV);
			shape = Shapes.or(shape, Shapes.box(min.x, min.y, min.z, max.x, max.y, max.z));
		}
		return shape;
	}

	private static Vec3 vector(JsonArray values) {
		// Model JSON uses sixteenths of a block, so [8, 0, 16] becomes (0.5, 0, 1).
		return new Vec3(values.get(0).getAsDouble() / 16.0D, values.get(1).getAsDouble() / 16.0D,
				values.get(2).getAsDouble() / 16.0D);
	}

	/**
	 * Rotates a block-unit point about the element's rotation origin by its angle in degrees; an
	 * element without rotation returns the point unchanged.
	 */
	private static Vec3 transform(JsonObject element, Vec3 point) {
		if(!element.has("rotation")) return point;
		var rotation = element.getAsJsonObject("rotation");
		var origin = vector(rotation.getAsJsonArray("origin"));
		var axis = rotation.get("axis").getAsString();
		var angle = Math.toRadians(rotation.get("angle").getAsDouble());
		var quaternion = switch(axis) {
			case "x" -> new Quaterniond().rotateX(angle);
			case "y" -> new Quaterniond().rotateY(angle);
			case "z" -> new Quaterniond().rotateZ(angle);
			default -> throw new IllegalArgumentException("Unknown model rotation axis: " + axis);
		};
		var vector = new Vector3d(point.x - origin.x, point.y - origin.y, point.z - origin.z);
		quaternion.transform(vector);
		// Rescale stretches the two axes across the rotation axis by 1/cos(angle), so at 45
		// degrees those coordinates grow by about 1.414.
		if(rotation.has("rescale") && rotation.get("rescale").getAsBoolean()) {
			var factor = 1.0D / Math.cos(angle);
			vector.mul(axis.equals("x") ? 1.0D : factor, axis.equals("y") ? 1.0D : factor,
					axis.equals("z") ? 1.0D : factor);
		}
		return new Vec3(vector.x + origin.x, vector.y + origin.y, vector.z + origin.z);
	}
}
