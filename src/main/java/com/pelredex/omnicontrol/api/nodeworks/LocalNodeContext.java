/*
 * Lets a machine block entity describe the one graph node that stands for it. View.references
 * tells whether a Program node already points at this machine, and View.bind makes it do so. A
 * node whose type equals typeId is matched through its addon payload; any other node is matched
 * through its localDevice key. requiredNodeType turns the view's type id into a ResourceLocation,
 * and allowsController decides which controllers may use the machine.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.graph.Program;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface LocalNodeContext {
	record View(String typeId, String bindingField, String id, String name, String status,
			Set<String> labels) {
		public View(String typeId, String bindingField, String id, String name, String status) {
			this(typeId, bindingField, id, name, status, Set.of());
		}

		public View {
			labels = Set.copyOf(labels);
		}

		/**
		 * Key is typeId, a colon, then id: type "a:b" with id "7" gives "a:b:7", which bind stores
		 * in localDevice and references compares against.
		 */
		public String key() {
			return typeId + ":" + id;
		}

		public boolean references(Program.Node node) {
			if (typeId.equals(node.typeId) && node.addonPayload != null
					&& node.addonPayload.has("label")
					&& (!node.addonPayload.has(bindingField)
							|| node.addonPayload.get(bindingField).getAsString().isBlank())
					&& labels.contains(node.addonPayload.get("label").getAsString())) {
				return true;
			}
			if (typeId.equals(node.typeId)) {
				return node.addonPayload != null && node.addonPayload.has(bindingField)
						&& id.equals(node.addonPayload.get(bindingField).getAsString());
			}
			return key().equals(node.localDevice);
		}

		public void bind(Program.Node node) {
			if (typeId.equals(node.typeId)) {
				node.addonPayload.addProperty(bindingField, id);
				node.addonPayload.addProperty("label", name);
			} else node.localDevice = key();
		}
	}

	View localNodeView();

	default ResourceLocation requiredNodeType() {
		View view = localNodeView();
		return view == null ? null : ResourceLocation.tryParse(view.typeId());
	}

	default boolean portableNodeWorksScope() {
		return true;
	}

	default void regenerateNodeWorksIdentity() {
		throw new IllegalStateException("Machine cannot regenerate NodeWorks identity");
	}

	boolean allowsController(ControllerEntity controller);
}
