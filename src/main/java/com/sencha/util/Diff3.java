/*
 * Performs a line-based three-way merge: each side is compared with the base by a
 * longest-common-subsequence search, and the differences are combined into an ordered list of
 * blocks. The constructor runs the whole pipeline once. getHunks builds sorted base-versus-side
 * differences, getMergeIndices groups hunks that overlap in base coordinates into conflict ranges
 * and fills the gaps with unchanged or one-sided ranges, and the constructor turns those ranges
 * into MergeBlocks and ConflictBlocks. Consecutive merged ranges share one MergeBlock until a
 * conflict forces it to be closed. Results are read back through getBlocks, visit, or the text
 * form with conflict markers.
 */
package com.sencha.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Line based three-way merge of two files against a common base.
 * <p></p>
 * API:
 * <ul> <li> <code>Diff3(String[] base, String[] file1, String[] file2)</code>
 * <li> {@link #getBlocks()}, {@link #getMergeConflictCount()}, {@link #isConflicted()},
 * {@link #setConflictLabels(String, String)}, {@link #visit(com.sencha.util.Diff3.Visitor)},
 * {@link #write(File)}
 * </ul>
 */
public class Diff3 extends Stringifiable
   {
   /**
    * These are the markers stringify writes around a conflict. A label, if one is set, follows the
    * begin or end marker directly, with nothing inserted between them.
    */
   public static final String CONFLICT_BEGIN = "<<<<<<<";
   public static final String CONFLICT_DIVIDE = "=======";
   public static final String CONFLICT_END = ">>>>>>>";

   /**
    * visit calls one of these for each block in order. A callback may call abortVisit to stop the
    * walk after the current block.
    */
   public static interface Visitor
      {
      void onConflict(ConflictBlock block);

      void onMerge(MergeBlock block);
      }

   public static abstract class Block
      {
      public abstract boolean isConflict();

      public abstract void visit(Visitor vis);
      }

   /**
    * Holds the three disputed ranges, copied from the base and from both files. Each Section
    * records where its lines start in its own file.
    */
   public static class ConflictBlock extends Block
      {
      public static class Section
         {
         public final int index;
         public final List<String> lines = new ArrayList<String>();

         Section(int index){this.index = index; }
         }

      public final Section base;

      public final Section file1;

      public final Section file2;

      ConflictBlock(Diff3 diff, ConflictIndices ci)
         {
         base = new Section(ci.indexBase);
         file1 = new Section(ci.indexFile1);
         file2 = new Section(ci.indexFile2);
         copyLines(base.lines, diff._base, ci.indexBase, ci.lengthBase);
         copyLines(file1.lines, diff._file1, ci.indexFile1, ci.lengthFile1);
         copyLines(file2.lines, diff._file2, ci.indexFile2, ci.lengthFile2);
         }

      @Override
      public boolean isConflict()
         {
         return true;
         }

      @Override
      public void visit(Visitor vis)
         {
         vis.onConflict(this);
         }
      }

   /**
    * Holds lines taken as they are into the result: unchanged base lines, one side's edit, or an
    * edit both sides made identically.
    */
   public static class MergeBlock extends Block
      {
      public final List<String> lines;

      MergeBlock(List<String> ln)
         {
         lines = ln;
         }

      @Override
      public boolean isConflict()
         {
         return false;
         }

      @Override
      public void visit(Visitor vis)
         {
         vis.onMerge(this);
         }
      }

   /**
    * Turn off the behaviour of {@link #visit(Visitor)} for the remaining {@link Block}s.
    */
   public void abortVisit()
      {
      this._abortVisit = true;
      }

   /**
    *
    * @return a List of {@link Block}s representing the result of the three-way diff.
    */
   public List<Block> getBlocks()
      {
      return this._blocks;
      }

   /**
    *
    * @return the number of {@link ConflictBlock}s in {@link #getBlocks()}
    *
    */
   public int getMergeConflictCount()
      {
      return this._mergeConflicts;
      }

   /**
    *
    * @return true iff any of the {@link #getBlocks()} are conflict blocks.
    */
   public boolean isConflicted()
      {
      return this._mergeConflicts > 0;
      }

   /**
    * Sets the labels appended to the begin and end conflict markers when
    * the result is written out.
    *
    * @param file1ConflictLabel label following the {@code <<<<<<<} marker.
    * @param file2ConflictLabel label following the {@code >>>>>>>} marker.
    */
   public void setConflictLabels(String file1ConflictLabel, String file2ConflictLabel)
      {
      _file1ConflictLabel = file1ConflictLabel;
      _file2ConflictLabel = file2ConflictLabel;
      }

   /**
    * Visits every {@link Block} in {@link #getBlocks()}, unless {@link #abortVisit()}
    * is called.
    *
    * @param vis
    */
   public void visit(Visitor vis)
      {
      // The flag is reset first so that an abort during an earlier visit does not stop this one at
      // its first block.
      this._abortVisit = false;
      for (Block block : _blocks)
         {
         block.visit(vis);
         // The flag is checked after the callback, so the block whose callback aborted has already
         // been handled in full.
         if (_abortVisit)
            {
            break;
            }
         }
      }

   /**
    * Writes the merged result, including conflict markers, to a file.
    *
    * @param into The file to write.
    * @return This object.
    */
   public Diff3 write(File into)
      {
      String content = toString();
      FileUtil.writeFile(into,content);
      return this;
      }


   @Override
   public StringBuilder stringify(final StringBuilder out)
      {
      visit(new Visitor()
         {
         @Override
         public void onConflict(ConflictBlock conflict)
            {
            // Only the file1 and file2 sections are written; the base section of a conflict never
            // appears in the text.
            appendBanner(CONFLICT_BEGIN, _file1ConflictLabel);
            appendLines(conflict.file1.lines);

            out.append(CONFLICT_DIVIDE).append('\n');

            appendLines(conflict.file2.lines);
            appendBanner(CONFLICT_END, _file2ConflictLabel);
            }

         @Override
         public void onMerge(MergeBlock merge)
            {
            appendLines(merge.lines);
            }

         void appendBanner(String banner, String label){out.append(banner).append(StringUtil.defaultString(label)).append('\n'); }
         void appendLines(List<String> lines)
            {
            for (String line : lines)
               {
               // Every line, including the last, is followed by '\n'.
               out.append(line).append('\n');
               }
            }
         });
      return out;
      }

   public Diff3(String[] base, String[] file1, String[] file2)
      {
      // _files is indexed by side, with 0 for file1, 1 for the base and 2 for file2.
      // MergeIndices.side uses this index to pick the array to copy from.
      this._files[0] = this._file1 = file1;
      this._files[1] = this._base = base;
      this._files[2] = this._file2 = file2;

      for (Indices ind : getMergeIndices())
         {
         if (ind instanceof MergeIndices)
            {
            MergeIndices m = (MergeIndices)ind;
            // Adjacent merge ranges accumulate into the same pending run of lines.
            pushOK(_files[m.side],m.index,m.length);
            }
         else
            {
            ConflictIndices c = (ConflictIndices)ind;

            // When both sides hold identical lines, the region is taken from file1 as a merge
            // rather than counted as a conflict.
            if (isTrueConflict(c))
               {
               // The pending run is closed first, so the order of the blocks follows the order of
               // the files.
               flushOK();
               this._blocks.add(new ConflictBlock(this,c));
               this._mergeConflicts++;
               }
             else
               {
               pushOK(_file1, c.indexFile1, c.lengthFile1);
               }
            }
         }

      // This closes the last run. If nothing differs, the result is a single MergeBlock holding
      // the base. If all three inputs are empty, no block is added at all.
      flushOK();
      }

   public Diff3(File base, File file1, File file2)
      {
      this(FileUtil.readFileLines(base), FileUtil.readFileLines(file1), FileUtil.readFileLines(file2));
      }

   /**
    * Maps each distinct line of the file to the ascending line numbers
    * at which that line occurs.
    *
    * @param file The lines to index.
    * @return The map of line to line numbers.
    *
    */
   private static Map<String,int[]> getEquivalenceClasses(String[] file)
      {
      Map<String, List<Integer>> temp = new HashMap<String, List<Integer>>();
      for (int lineNum=0; lineNum<file.length; lineNum++)
         {
         String line = file[lineNum];

         List<Integer> lines = temp.get(line);

         if (lines == null)
            {
            temp.put(line, lines = new ArrayList<Integer>());
            }

         // Line numbers are added in ascending order
         lines.add(lineNum);
         }

      // For ["a","b","a"] the result is a→[0,2] and b→[1].
      Map<String, int[]> equivalanceClasses = new HashMap<String, int[]>();
      for (Map.Entry<String, List<Integer>> ent : temp.entrySet())
         {
         List<Integer> list = ent.getValue();
         int[] indices = new int[list.size()];
         // Line numbers are never negative, so this loop always copies the whole list.
         for (int i = 0, v;i < indices.length && (v=list.get(i)) >= 0;i++)
            {
            indices[i] = v;
            }

         equivalanceClasses.put(ent.getKey(), indices);
         }
      return equivalanceClasses;
      }

   /**
    * @param file1 File 1 lines.
    * @param file2 File 2 lines.
    * @return the last candidate of the chain of matched line pairs, linked
    * back towards the start of both files.
    *
    */
   private static Candidate getLongestCommonSubsequence(String[] file1, String[] file2)
      {
      // Map each line in File 2 to its ordered set of line numbers.
      Map<String, int[]> equivalanceClasses = getEquivalenceClasses(file2);

      // A file1 line that does not occur in file2 gets this empty class, so the inner loop is
      // skipped for it.
      int[] emptyClass = new int[0];

      // Seed the list with the sentinel Candidate preceding both files.
      List<Candidate> candidates = new ArrayList<Candidate>();
      // Invariant: candidates.get(k) ends the length-k common subsequence found so far with the
      // smallest file2 index, so file2 indices rise along the list. Slot 0 holds the sentinel
      // (-1,-1) that every chain ends at.
      candidates.add(new Candidate());

      for (int lineNum1=0; lineNum1<file1.length; lineNum1++)
         {
         String line1 = file1[lineNum1];

         // Line numbers in File 2 holding the same text
         int[] file2Indices = ObjectUtil.notNull(equivalanceClasses.get(line1),emptyClass);

         // r tracks the next position we need to check.
         int r = 0;

         // c tracks the candidate to store at position r.
         Candidate c = candidates.get(0);

         // file2 indices arrive in ascending order, so the search for each one can resume at r
         // instead of at the start.
         for (int index=0; index<file2Indices.length; index++)
            {
            int lineNum2 = file2Indices[index];

            // Find the candidate after which lineNum2 may be appended
            int s = r;

            // This finds s where candidates[s] ends before lineNum2 and candidates[s+1], if
            // present, ends after it. The match then extends the length-s chain to length s+1. If
            // candidates[s+1] ends at exactly lineNum2, that slot cannot be improved, so the
            // search moves past it.
            while (s < candidates.size())
               {
               Candidate curr = candidates.get(s);

               if (curr.indexFile2 < lineNum2
                     && (s + 1 == candidates.size() || candidates.get(s + 1).indexFile2 > lineNum2))
                  {
                  break;
                  }

               ++s;
               }

            if (s < candidates.size())
               {
               Candidate newCandidate = new Candidate(lineNum1, lineNum2, candidates.get(s));

               // The pending candidate c is written to slot r only now, after the search. This
               // keeps a match from this file1 line from extending another match from the same
               // line.
               if (r == candidates.size())
                  {
                  candidates.add(c);
                  }
               else
                  {
                  candidates.set(r, c);
                  }

               r = s + 1;

               c = newCandidate;

               // Every slot has been passed. Any larger file2 index could only end a chain of the
               // same maximum length at a later position, which is worse, so the loop stops.
               if (r == candidates.size())
                  {
                  break;
                  }
               }
            }

         // This stores the last pending candidate. Adding it at the end means the longest common
         // subsequence has grown by one.
         if (r < candidates.size())
            {
            candidates.set(r, c);
            }
         else
            {
            candidates.add(c);
            }
         }
      // For [a,b,c] against [a,x,c] the list ends as [sentinel,(0,0),(2,2)], and (2,2) is returned
      // with the chain (2,2)→(0,0)→sentinel. With an empty input the sentinel alone is returned.
      return candidates.get(candidates.size() - 1);
      }

   /**
    * @return the sorted differences of each file against the base.
    */
   private Hunk[] getHunks()
      {
      List<Hunk> hunks = new ArrayList<Hunk>();
      // Only slots 0 and 2 are compared with the base; slot 1 is the base itself.
      for (int i = 0; i < _files.length; i += 2)
         {
         String[] file = _files[i];
         // The tails start at the array lengths so that the lines after the last match are
         // measured too.
         int tail1 = _base.length;
         int tail2 = file.length;
         for (Candidate c = getLongestCommonSubsequence(_base, file); c != null; c = c.next)
            {
            // The lines strictly between this match and the previous tail are unmatched. In the
            // [a,b,c] against [a,x,c] example, the match (2,2) gives lengths of 0 and adds
            // nothing. Then (0,0) with tails 2 and 2 gives lengths of 1 and 1, which becomes
            // Hunk(side,1,1,1,1). The sentinel then measures the lines before the first match.
            int mismatchLength1 = tail1 - c.indexFile1 - 1;
            int mismatchLength2 = tail2 - c.indexFile2 - 1;
            tail1 = c.indexFile1;
            tail2 = c.indexFile2;

            if (mismatchLength1 != 0 || mismatchLength2 != 0)
               {
               // indexFile1 is a base line and indexFile2 a line of the side file. A zero base
               // length marks an insertion, and a zero side length marks a deletion.
               hunks.add(new Hunk(i, tail1 + 1, mismatchLength1, tail2 + 1, mismatchLength2));
               }
            }
         }

      // Hunks are sorted by base start and then by side, so the hunks from both files interleave
      // in base order for grouping.
      Collections.sort(hunks);
      return hunks.toArray(new Hunk[hunks.size()]);
      }

   /**
    * Groups overlapping hunks into conflict regions and emits merge indices
    * for the unchanged and one-sided regions in between.
    */
   private Indices[] getMergeIndices()
      {
      Hunk[] hunks = getHunks();
      for (int hunkIndex = 0; hunkIndex < hunks.length; ++hunkIndex)
         {
         int firstHunkIndex = hunkIndex;
         Hunk hunk = hunks[hunkIndex];
         int regionLhs = hunk.indexFile1;
         int regionRhs = regionLhs + hunk.lengthFile1;

         while (hunkIndex < hunks.length - 1)
            {
            Hunk maybeOverlapping = hunks[hunkIndex + 1];
            int maybeLhs = maybeOverlapping.indexFile1;
            // A hunk that starts exactly at regionRhs still joins the group. Edits from different
            // sides that touch end to end therefore form one conflict region.
            if (maybeLhs > regionRhs)
               {
               break;
               }
            regionRhs = Math.max(regionRhs, maybeLhs + maybeOverlapping.lengthFile1);
            ++hunkIndex;
            }

         // Base lines between the previous region and this one are unchanged on both sides, so
         // they are copied from the base.
         copyCommon(regionLhs);
         if (firstHunkIndex == hunkIndex)
            {
            // A lone hunk takes that side's lines. A pure deletion adds nothing, which drops the
            // base lines it covered.
            if (hunk.lengthFile2 > 0)
               {
               _mergeIndices.add(new MergeIndices(hunk.side, hunk.indexFile2, hunk.lengthFile2));
               }
            }
          else
            {
            // For each side this holds [min side start, max side end, min base start, max base
            // end] over that side's hunks. The seeds are values that any hunk replaces. Slot 1,
            // the base, is unused.
            int[][] regions = { {_file1.length, -1, _base.length, -1}, null, {_file2.length, -1, _base.length, -1}};
            for (int i = firstHunkIndex; i <= hunkIndex; ++i)
               {
               hunk = hunks[i];
               int side = hunk.side;
               int r[] = regions[side];
               int oLhs = hunk.indexFile1;
               int oRhs = oLhs + hunk.lengthFile1;
               int abLhs = hunk.indexFile2;
               int abRhs = abLhs + hunk.lengthFile2;
               r[0] = Math.min(abLhs, r[0]);
               r[1] = Math.max(abRhs, r[1]);
               r[2] = Math.min(oLhs, r[2]);
               r[3] = Math.max(oRhs, r[3]);
               }

            // Each side's range is widened by how far the whole region reaches past that side's
            // own hunks in the base, because those base lines are unchanged on that side. For
            // example, with base [a,b,c], file1 [a,x,c] and file2 [a,y,c], both hunks are
            // (1,1,1,1) and the region is base [1,2). Then regions[0] is [1,2,1,2], so aLhs=1 and
            // aRhs=2, and the result is ConflictIndices(1,1,1,1,1,1).
            int aLhs = regions[0][0] + (regionLhs - regions[0][2]);
            int aRhs = regions[0][1] + (regionRhs - regions[0][3]);
            int bLhs = regions[2][0] + (regionLhs - regions[2][2]);
            int bRhs = regions[2][1] + (regionRhs - regions[2][3]);
            _mergeIndices.add(new ConflictIndices(
               aLhs, aRhs - aLhs,
               regionLhs, regionRhs - regionLhs,
               bLhs, bRhs - bLhs));
            }

         // Base lines up to regionRhs are marked as consumed, so the next copyCommon starts after
         // this region.
         _commonOffset = regionRhs;
         }

      // This emits the unchanged base lines after the last region.
      copyCommon(_base.length);
      return _mergeIndices.toArray(new Indices[_mergeIndices.size()]);
      }

   /**
    * Records one difference from the base: base lines [indexFile1, indexFile1+lengthFile1) are
    * replaced by side lines [indexFile2, indexFile2+lengthFile2).
    */
   private static class Hunk implements Comparable<Hunk>
      {
      final int side;

      final int indexFile1;
      final int lengthFile1;

      final int indexFile2;
      final int lengthFile2;

      Hunk(int side, int index1, int length1, int index2, int length2)
         {
         this.side = side;
         indexFile1 = index1;
         lengthFile1 = length1;
         indexFile2 = index2;
         lengthFile2 = length2;
         }

      @Override
      public int compareTo(Hunk o)
         {
         // Hunks are ordered by base start, then side, then base length, then side start, then
         // side length.
         int c = indexFile1 - o.indexFile1;
         if (c == 0)
            {
            c = this.side - o.side;
            if (c == 0)
               {
               c = lengthFile1 - o.lengthFile1;
               if (c == 0)
                  {
                  c = indexFile2 - o.indexFile2;
                  if (c == 0)
                     {
                     c = lengthFile2 - o.lengthFile2;
                     }
                  }
               }
            }
         return c;
         }
      }


   /**
    * side names the _files slot to copy from (0, 1 or 2); ConflictIndices uses -1.
    */
   private static class Indices
      {
      final int side;

      Indices(int side)
         {
         this.side = side;
         }
      }

   /**
    * Holds one conflict region as a start and a length in each of file1, the base and file2.
    */
   private static class ConflictIndices extends Indices
      {
      final int indexFile1;
      final int lengthFile1;

      final int indexBase;
      final int lengthBase;

      final int indexFile2;
      final int lengthFile2;

      ConflictIndices(int idx1, int len1, int idxB, int lenB, int idx2, int len2)
         {
         super(-1);
         indexFile1 = idx1;
         lengthFile1 = len1;
         indexBase = idxB;
         lengthBase = lenB;
         indexFile2 = idx2;
         lengthFile2 = len2;
         }
      }

   private static class MergeIndices extends Indices
      {
      final int index;
      final int length;

      MergeIndices(int side, int idx, int len)
         {
         super(side);
         index = idx;
         length = len;
         }
      }

   // A matched pair of lines, linked to the previous match.
   private static class Candidate
      {
      /**
       * indexFile1 is a line of the first array passed to getLongestCommonSubsequence, which is
       * the base when called from getHunks. next points to the previous match, toward the start of
       * both arrays.
       */
      int indexFile1;
      int indexFile2;
      Candidate next;

      Candidate(int index1, int index2, Candidate nxt)
         {
         indexFile1 = index1;
         indexFile2 = index2;
         next = nxt;
         }

      Candidate()
         {
         this(-1,-1,null);
         }

      }



   /**
    * Compares only the two sides; the base is not consulted. Two sides that make the same edit
    * therefore merge cleanly.
    */
   private boolean isTrueConflict(ConflictIndices conflict)
      {
      if (conflict.lengthFile1 != conflict.lengthFile2)
         {
         return true;
         }
      int aoff = conflict.indexFile1;
      int boff = conflict.indexFile2;
      for (int j = 0; j < conflict.lengthFile1; j++)
         {
         if (!_file1[j + aoff].equals(_file2[j + boff]))
            {
            return true;
            }
         }
      return false;
      }

   /**
    * Holds the next base line that getMergeIndices has not yet emitted. This field and
    * _mergeIndices are filled only once, during construction.
    */
   private int _commonOffset = 0;
   private List<Indices> _mergeIndices = new ArrayList<Indices>();
   private final String[] _base;
   private final String[] _file1;
   private final String[] _file2;
   private final String[][] _files = { null, null, null };
   private final List<Block> _blocks = new ArrayList<Block>();
   /**
    * Holds the open run of merged lines, or null when no run is open; copyLines starts a new list
    * from null.
    */
   private List<String> _mergedLines;
   private String _file1ConflictLabel;
   private String _file2ConflictLabel;

   private int _mergeConflicts = 0;

   private boolean _abortVisit;

   /**
    * Appends lines[begin, begin+length) to buffer, creating the buffer when it is null.
    * Arrays.copyOfRange throws if begin lies past the end of the array.
    */
   private static List<String> copyLines(List<String> buffer, String[] lines, int begin, int length)
      {
      if (buffer == null)
         {
         buffer = new ArrayList<String>();
         }

      Collections.addAll(buffer, Arrays.copyOfRange(lines, begin, (begin + length)));
      return buffer;
      }

   /**
    * The run list is handed to the new MergeBlock and the field is set to null. Later pushes then
    * start a new list instead of changing the block's list.
    */
   private void flushOK()
      {
      if (_mergedLines != null)
         {
         this._blocks.add(new MergeBlock(_mergedLines));
         _mergedLines = null;
         }
      }

   private void pushOK(String[] lines, int begin, int length)
      {
      _mergedLines = copyLines(_mergedLines, lines, begin, length);
      }

   /**
    * Emits base lines [_commonOffset, targetOffset) as a merge range from the base. Nothing is
    * emitted unless the target lies past the current offset.
    */
   private void copyCommon(int targetOffset)
      {
      if (targetOffset > _commonOffset)
         {
         _mergeIndices.add(new MergeIndices(1, _commonOffset, targetOffset - _commonOffset));
         _commonOffset = targetOffset;
         }
      }
   }
