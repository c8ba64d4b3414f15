package kd.fi.gl.comassist.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.vo.CommonAssist;

/**
 * The values of a book's common assists that reports may show.
 */
public class ComAssistService {

    private static final String CREATE_ORG = "createorg";

    private ComAssistService() {
    }

    /**
     * The values (their idField) of the assist's entity that the organisations may use, when that
     * entity is base data controlled by organisation (it keeps a createorg); empty when its values
     * are open to every organisation.
     */
    public static Optional<Set<Object>> getDataPermIds(CommonAssist assist, List<Long> orgIds, String idField) {
        String entity = assist.getEntityId();
        if (EntityMetadataCache.getDataEntityType(entity).getProperty(CREATE_ORG) == null) {
            return Optional.empty();
        }
        Set<Object> ids = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            QueryServiceHelper.query(entity, idField, new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(entity, orgId)})
                    .forEach(value -> ids.add(value.get(idField)));
        }
        return Optional.of(ids);
    }
}
