/*
 * Depth-first, pre-order walk from a project down to single statements. It passes through
 * repositories, then every changed file of every revision in list order, then the file's syntax
 * tree fetched from BoaAstIntrinsics, then namespaces, declarations, methods and statements.
 * Subclasses override preVisit to act on a node, or to prune it by returning false. Files come
 * from all revisions rather than a snapshot, so a file changed in several revisions is visited
 * once per change, deletions included.
 */
package boa.runtime;

import boa.functions.BoaAstIntrinsics;
import boa.types.Ast;
import boa.types.Code;
import boa.types.Diff;
import boa.types.Toplevel;

/** Walks a node's children only when its preVisit returns true. */
public abstract class BoaAbstractVisitor {
	protected boolean preVisit(final Toplevel.Project node) throws Exception {
		return true;
	}

	protected boolean preVisit(final Code.CodeRepository node) throws Exception {
		return true;
	}

	protected boolean preVisit(final Diff.ChangedFile node) throws Exception {
		return true;
	}

	protected boolean preVisit(final Ast.ASTRoot node) throws Exception {
		return true;
	}

	protected boolean preVisit(final Ast.Namespace node) throws Exception {
		return true;
	}

	protected boolean preVisit(final Ast.Declaration node) throws Exception {
		return true;
	}

	protected boolean preVisit(final Ast.Method node) throws Exception {
		return true;
	}

	protected boolean preVisit(final Ast.Statement node) throws Exception {
		return true;
	}

	public void visit(final Toplevel.Project node) throws Exception {
		if (preVisit(node)) {
			for (final Code.CodeRepository r : node.getCodeRepositoriesList()) {
				visit(r);
			}
		}
	}

	public void visit(final Code.CodeRepository node) throws Exception {
		if (preVisit(node)) {
			for (final Code.Revision r : node.getRevisionsList()) {
				for (final Diff.ChangedFile f : r.getFilesList()) {
					visit(f);
				}
			}
		}
	}

	public void visit(final Diff.ChangedFile node) throws Exception {
		if (preVisit(node)) {
			// Requires BoaAstIntrinsics.setup to have run first; each call reads the tree from the
			// MapFile again.
			visit(BoaAstIntrinsics.getast(node));
		}
	}

	public void visit(final Ast.ASTRoot node) throws Exception {
		if (preVisit(node)) {
			for (final Ast.Namespace n : node.getNamespacesList()) {
				visit(n);
			}
		}
	}

	public void visit(final Ast.Namespace node) throws Exception {
		if (preVisit(node)) {
			for (final Ast.Declaration d : node.getDeclarationsList()) {
				visit(d);
			}
		}
	}

	public void visit(final Ast.Declaration node) throws Exception {
		if (preVisit(node)) {
			// A declaration's own methods are walked before its nested declarations, so an outer
			// class's methods come before an inner class's.
			for (final Ast.Method m : node.getMethodsList()) {
				visit(m);
			}
			for (final Ast.Declaration d : node.getNestedDeclarationsList()) {
				visit(d);
			}
		}
	}

	public void visit(final Ast.Method node) throws Exception {
		if (preVisit(node)) {
			for (final Ast.Statement s : node.getStatementsList()) {
				visit(s);
			}
		}
	}

	public void visit(final Ast.Statement node) throws Exception {
		if (preVisit(node)) {
			// Recursion handles nesting of any depth, for example a block inside a block inside a
			// method.
			for (final Ast.Statement s : node.getStatementsList()) {
				visit(s);
			}
		}
	}
}
