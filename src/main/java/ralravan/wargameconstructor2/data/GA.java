package ralravan.wargameconstructor2.data;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Evolves grid paths from startPoint to targetPoint. All the work happens in the constructor, and
 * afterwards population is sorted with the lowest summed H first.
 */
public class GA {

    private HashMap<Integer, GridCell> availableCells = null;
    public List<GridCell> bestPath = null;
    public double bestPathDistance;
    public LatLng startPoint, targetPoint;
    public List<Path> population = new ArrayList<>();

    public GA(HashMap<Integer, GridCell> _availableCells,
              LatLng start,
              LatLng target,
              int pop_size){
        availableCells = _availableCells;
        startPoint = start;
        targetPoint = target;
        // Start runs 200 generations, with a 7 in 100 chance of a mutation in each generation.
        GeneratePopulation(pop_size);
        Start(200, 7);
    }

    /**
     * Index 0 is the fittest path because Start ends with a sort. If no path was generated,
     * population is empty and get(0) throws IndexOutOfBoundsException.
     */
    public List<GridCell> GetBestPath() {
        return population.get(0).path;
    }

    /**
     * Each generation sorts, may replace the weakest path with a crossover child, then may replace
     * one random path with a mutated one. The population size never changes, and the result is
     * always false.
     */
    private boolean Start(int generations, int mutationRate) {
        boolean retVal = false;

        Random rnd = new Random();

        int t_row, t_col;
        t_row = getRow(targetPoint);
        t_col = getCol(targetPoint);

        PathComparator compare = new PathComparator();
        for(int i=0; i< generations && population.size() > 0; ++i){
            Collections.sort(population, compare);

            // Parents come from the 5 and the 10 fittest entries of the sorted list, or from all
            // of it when it is smaller.
            int idx1 = rnd.nextInt(Math.min(5, population.size()));
            int idx2 = rnd.nextInt(Math.min(10, population.size()));

            // Don't cross yourself
            if( idx1 != idx2 ){
                int t;

                Path newPath = CrossOver(population.get(idx1), population.get(idx2), rnd);
                if(newPath != null) {
                    // Remove weakest, add fittest
                    t = population.size() -1;
                    // The list is sorted, so the last entry has the largest distanceValue. The
                    // child is appended and sorted into place in the next generation.
                    population.remove(t);
                    population.add(newPath);
                }

            }

            // Mutate
            if( rnd.nextInt(100) < mutationRate ){
                int index;
                Path p;

                index = rnd.nextInt(population.size());

                // Mutate item
                p = population.get(index);
                Path newPath = Mutate(p, rnd,t_row, t_col );
                if(newPath != null) {
                    // Replace the original with the mutated path
                    population.remove(index);
                    population.add(newPath);
                }
            }

        }
        Collections.sort(population, compare);

        return retVal;
    }

    /**
     * Cuts the path after a random cell and regrows it greedily toward the target. Returns null
     * for an empty path or when it gets stuck, and the caller then keeps the original.
     */
    private Path Mutate(Path path, Random rnd, int t_row, int t_col) {
        int index;

        if(path.path.isEmpty()){
            return null;
        }

        index = rnd.nextInt(path.path.size());
        Path newPath = new Path(new ArrayList<>(path.path));
        GridCell cell = path.path.get(index);

        PathComparator_H compare = new PathComparator_H();
        // Keeps cells 0..index, so the chosen cell stays last and the new route grows from it.
        for(int i= path.path.size()-1; i >index; --i){
            newPath.path.remove(i);
        }

        // Build path to target
        int row, col;

        row = cell.row;
        col = cell.col;

        int tries = 0;
        List<GridCell> adjCellList = new ArrayList<>();
        // Stops on reaching the target cell, after 5 rounds with no neighbour, or once the path
        // is longer than the grid has cells. tries is reset after every successful step.
        while((row != t_row || col != t_col) && tries < 5 && newPath.path.size() < availableCells.size()){
            adjCellList.clear();
            for(int i=row-1; i<= row+1; ++i){
                for(int k=col-1; k <= col+1; ++k){

                    // Skip center cell (ourself)
                    if(i == row && k == col){
                        continue;
                    }

                    // retrieve adjacent cells
                    GridCell cell1;
                    // Grid key is row*1000+col, e.g. row 12, col 34 gives 12034. Columns must stay
                    // below 1000 for keys to stay unique.
                    Integer key = i*1000+k;
                    cell1 = availableCells.get(key);
                    if(cell1 != null){
                        // calculate shortest distance
                        cell1.UpdateDistance3(targetPoint);
                        adjCellList.add(cell1);
                    }
                }
            }

            // Add to list - optimal cell is currently cell with lowest H value
            int r;
            if( adjCellList.size()> 0 ) {
                Collections.sort(adjCellList, compare);

                index = 0;
                // With r in 0..99 the pick is the best neighbour for 0..50 (51%), the second for
                // 51..80 (30%), the third for 81..90 (10%) and the fourth for 91..99 (9%).
                r = rnd.nextInt(100);
                if (r > 50) {
                    index++;
                }
                if (r > 80) {
                    index++;
                }
                if (r > 90) {
                    index++;
                }

                // When there are fewer neighbours than the rank picked, it falls back to the best
                // one.
                if (index >= adjCellList.size()) {
                    index = 0;
                }

                cell = adjCellList.get(index);
                newPath.path.add(cell);

                row = cell.row;
                col = cell.col;

                tries = 0;
            }else{
                tries++;
            }
        }

        if(row != t_row || col != t_col){
            newPath = null;
        }else {
            // Cells were added after the constructor summed H, so the total is recomputed here.
            newPath.CalcDistance();
        }
        return newPath;
    }

    // Join the start of one path to the end of the other at a random shared cell
    private Path CrossOver(Path path1, Path path2, Random rnd) {
        Path retVal = null;
        List<GridCell> commonCellList = new ArrayList<>();
        List<GridCell> newPath = new ArrayList<>();
        GridCell c;
        // Collect the cells that are in both paths
        for(Iterator<GridCell> it = path1.path.iterator(); it.hasNext();){
            c = it.next();
            if(path2.path.contains(c)){
                commonCellList.add(c);
            }
        }

        // With no shared cell the result is null and the population is left unchanged.
        if(commonCellList.size() > 0 ) {
            int index = rnd.nextInt(commonCellList.size());

            int index1,index2;
            GridCell cell = commonCellList.get(index);
            // Either parent supplies the head, chosen at random. The head ends at the shared cell
            // and the tail starts just after it, so that cell appears once. indexOf finds its
            // first occurrence in each path.
            if ( rnd.nextBoolean() ) {
                index1 = path1.path.indexOf(cell);
                index2 = path2.path.indexOf(cell);

                for(int i=0; i<= index1; ++i){
                    newPath.add(path1.path.get(i));
                }
                for(int i=index2+1; i< path2.path.size(); ++i){
                    newPath.add(path2.path.get(i));
                }
            } else {
                index1 = path2.path.indexOf(cell);
                index2 = path1.path.indexOf(cell);

                for(int i=0; i<= index1; ++i){
                    newPath.add(path2.path.get(i));
                }
                for(int i=index2+1; i< path1.path.size(); ++i){
                    newPath.add(path1.path.get(i));
                }
            }

            retVal = new Path(newPath);
        }

        return retVal;
    }

    /**
     * Builds up to populationSize greedy random walks from the start cell to the target cell and
     * returns how many were added. Nothing is added if the start cell is not in availableCells.
     */
    private int GeneratePopulation(int populationSize) {
        int s_row, s_col;
        s_row = getRow(startPoint);
        s_col = getCol(startPoint);

        int t_row, t_col;
        t_row = getRow(targetPoint);
        t_col = getCol(targetPoint);

        int count = 0;
        Random rnd = new Random();
        PathComparator_H compare = new PathComparator_H();
        List<GridCell> adjCellList = new ArrayList<>();
        // An H of 0 marks a cell not yet measured, so each cell's H is computed once below and
        // reused across all walks.
        for (GridCell c : availableCells.values()) {
            c.H = 0;
        }

        // Check start
        Integer key = s_row*1000+s_col;
        GridCell cell = availableCells.get(key);
        if( cell != null ){
            int tries = 0;
            List<GridCell> path = new ArrayList<>();

            for(int j=0; j<populationSize; ++j) {
                int row, col;

                row = s_row;
                col = s_col;
                // Each walk gets a fresh list because Path keeps the list it is given. The start
                // cell itself is not added. A walk ends with the target cell, and it is empty when
                // start and target coincide. A walk longer than the grid has cells is dropped.
                path = new ArrayList<>();
                while((row != t_row || col != t_col) && tries < 3 && path.size() < availableCells.size()){
                    adjCellList.clear();
                    for(int i=row-1; i<= row+1; ++i){
                        for(int k=col-1; k <= col+1; ++k){

                            // Skip center cell (ourself)
                            if(i == row && k == col){
                                continue;
                            }

                            // retrieve adjacent cells
                            GridCell cell1;
                            Integer key1 = i*1000 + k;
                            cell1 = availableCells.get(key1);
                            if(cell1 != null){
                                // calculate shortest distance
                                if( cell1.H == 0 ) {
                                    cell1.UpdateDistance3(targetPoint);
                                }
                                adjCellList.add(cell1);
                            }
                        }
                    }

                    // Add to list - optimal cell is currently cell with lowest H value
                    int r;
                    if( adjCellList.size()> 0 ) {
                        Collections.sort(adjCellList, compare);

                        int index = 0;
                        // An r over 60 moves past the best neighbour: best 61%, second 20%, third
                        // 10%, fourth 9%.
                        r = rnd.nextInt(100);
                        if (r > 60) {
                            index++;
                        }
                        if (r > 80) {
                            index++;
                        }
                        if (r > 90) {
                            index++;
                        }

                        if (index >= adjCellList.size()) {
                            index = 0;
                        }

                        cell = adjCellList.get(index);
                        path.add(cell);

                        row = cell.row;
                        col = cell.col;

                        tries = 0;
                    }else{
                        tries++;
                    }
                }

                if(row == t_row && col == t_col) {
                    population.add(new Path(path));
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Key -1 holds the cell whose bounds span the grid, which is split into 100 rows. Example:
     * latitudes 10.0 to 11.0 give a row height of 0.01, so latitude 10.255 is row 25. Math.abs
     * maps points south of the grid to positive rows as well.
     */
    private int getRow(LatLng pos){
        int row;
        double size;
        GridCell cell = availableCells.get(-1);
        size= Math.abs(cell.bounds.northeast.latitude -cell.bounds.southwest.latitude)/100.0;
        row = (int)((Math.abs(pos.latitude - cell.bounds.southwest.latitude))/size);
        return row;
    }

    /**
     * Same as getRow but on longitude, with 100 columns.
     */
    private int getCol(LatLng pos){
        int col;
        double size;
        GridCell cell = availableCells.get(-1);
        size = Math.abs(cell.bounds.northeast.longitude - cell.bounds.southwest.longitude)/100.0;
        col = (int) (Math.abs(pos.longitude - cell.bounds.southwest.longitude)/size);
        return col;
    }

    /**
     * Ascending order, so the path with the lowest summed H sorts first.
     */
    class PathComparator implements Comparator<Path> {
        @Override
        public int compare(Path path1, Path path2) {
            return Float.compare(path1.distanceValue, path2.distanceValue);
        }
    }
    /**
     * Holds the given list without copying it. distanceValue is the sum of the cells' H and must
     * be refreshed with CalcDistance after the list changes.
     */
    class Path{
        public List<GridCell> path = new ArrayList<>();
        public float distanceValue;
        public Path(List<GridCell> path){
            this.path = path;
            CalcDistance();
        }

        public void CalcDistance() {
            distanceValue = 0;
            for(GridCell cell : path){
                distanceValue += cell.H;
            }
        }
    }
}
