package com.solraro.gadgetsandgizmos.lib.graph.edit;

import com.solraro.gadgetsandgizmos.lib.graph.GraphNodeDefinition;

import java.util.List;

/**
 * Editing boundary for graph editors: reads observe a draft or the active
 * document, and writes go against the draft.
 */
public interface VersionedGraphEditor {
	/** Which document state {@link #snapshot} observes. */
	enum View {
		/**
		 * DRAFT observes pending edits; ACTIVE observes the applied document.
		 */
		DRAFT,
		ACTIVE
	}

	/**
	 * Reads use the chosen view; writes always target the draft.
	 */
	GraphDocumentSnapshot snapshot(View view);

	List<GraphNodeDefinition> nodeTypes();

	/** Applies an ordered mutation batch to the draft. */
	GraphEditResult mutateDraft(int expectedRevision, List<GraphMutation> mutations);

	/** Validates the draft. */
	GraphEditResult validateDraft();

	/** Applies the draft. */
	GraphEditResult applyDraft(int expectedRevision);
}
