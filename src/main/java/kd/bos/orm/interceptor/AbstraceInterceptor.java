/*
 * Gives interceptors a template: preHandle stores the parameter, then runs select fields, length,
 * top and order-bys through overridable hooks in that order, writing each result back. The
 * defaults return values unchanged, and the stored parameter lets hooks read the other fields
 * through getParam.
 */
package kd.bos.orm.interceptor;

public abstract class AbstraceInterceptor implements ORMInterceptor {
    private InnerParam param;

    @Override
    public final InnerParam preHandle(InnerParam param) {
        this.param=param;
        param.setSelectFields(handleSelectFields(param.getSelectFields()));
        param.setLength(handleLength(param.getLength()));
        param.setTop(handleTop(param.getTop()));
        param.setOrderBys(handleOrderBys(param.getOrderBys()));
        return param;
    }

    protected String handleSelectFields(String selectFields){
        return selectFields;
    }

    protected int handleLength(int length){
        return length;
    }

    protected int handleTop(int top){
        return top;
    }

    protected InnerParam getParam(){
        return param;
    }

    protected String handleOrderBys(String orderBys){
        return orderBys;
    }
}
